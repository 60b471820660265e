/*
 * Unpacks a ROM-set zip into one memory-mapped .bin file per region described by RomLayout,
 * rejecting any wanted entry whose CRC32 differs. Entries are matched by base name, and Slot lists
 * let one entry be written into several regions. A marker file exists from the start of build
 * until full success, and isComplete treats its presence as unfinished. On errors inside the main
 * loop, the open files are closed, every region file is deleted and the error is rethrown.
 */
package org.solvibex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Legge lo zip del set ROM, controlla il CRC di ogni file e lo copia nelle
 * regioni giuste, scrivendo un file .bin per ogni regione.
 */
final class RomBuilder
{
    /**
     * Called before each slot is written; done counts slots already placed and total counts all
     * (region, file) pairs, so done is always below total in a call.
     */
    interface Progress { void onProgress(String what, int done, int total); }

    /**
     * Segnato mentre l'estrazione gira e tolto solo a finire, così un'estrazione
     * interrotta non si spaccia per completa.
     */
    private static final String MARKER = ".building";

    /** Tutti i file della ROM ci sono già: niente da estrarre, basta usarli. */
    static boolean isComplete(File dir)
    {
        // A leftover marker means a build was cut off, so existing .bin files are not trusted.
        if (new File(dir, MARKER).exists()) return false;
        for (String f : RomLayout.REQUIRED)
            if (!new File(dir, f + ".bin").isFile()) return false;
        return true;
    }

    static void build(InputStream zip, File outDir, Progress progress)
        throws IOException
    {
        if (!outDir.isDirectory() && !outDir.mkdirs())
            throw new IOException("cannot create " + outDir);

        /* toglie i .bin di un'estrazione precedente */
        for (RomLayout.RomRegion r : RomLayout.REGIONS) new File(outDir, r.name + ".bin").delete();
        // createNewFile returns false when the marker already exists from an interrupted run; that
        // case is accepted.
        if (!new File(outDir, MARKER).createNewFile()
            && !new File(outDir, MARKER).exists())
            throw new IOException("cannot write marker");

        /* ogni file può finire in più regioni */
        Map<String, List<Slot>> need = new HashMap<>();
        int total = 0;
        for (RomLayout.RomRegion r : RomLayout.REGIONS) for (RomLayout.RomFile f : r.files)
        {
            List<Slot> l = need.get(f.name);
            if (l == null) { l = new ArrayList<>(); need.put(f.name, l); }
            l.add(new Slot(r, f));
            total++;
        }

        // Both maps are keyed by region name and filled lazily by region(), so only regions that
        // receive data get a file.
        Map<String, MappedByteBuffer> maps = new HashMap<>();
        Map<String, RandomAccessFile> files = new HashMap<>();

        try
        {
            int done = 0;
            byte[] buf = new byte[1 << 16];
            ZipInputStream zin = new ZipInputStream(zip);
            // Both buffers are reused for every entry; bao is reset before each read.
            ByteArrayOutputStream bao = new ByteArrayOutputStream(4 << 20);
            /* file dello zip già trovati */
            Set<String> seen = new HashSet<>();

            ZipEntry e;
            while ((e = zin.getNextEntry()) != null)
            {
                String entryName = e.getName();
                // Any directory prefix is dropped: "dir/a.rom" matches a layout file named
                // "a.rom".
                int slash = entryName.lastIndexOf('/');
                String base = (slash < 0) ? entryName : entryName.substring(slash + 1);
                List<Slot> dst = need.get(base);
                // Unknown entries are skipped and never marked as seen.
                if (dst == null || e.isDirectory()) continue;

                bao.reset();
                CRC32 crc = new CRC32();
                int n;
                while ((n = zin.read(buf)) > 0) { bao.write(buf, 0, n); crc.update(buf, 0, n); }

                /* CRC diverso: non è il set atteso, si ferma prima di scrivere */
                if (crc.getValue() != dst.get(0).file.crc)
                    throw new BadRomException("CRC errato in " + base + ": non è il set ROM atteso (solvibex, versione Export)");

                byte[] data = bao.toByteArray();
                for (Slot s : dst)
                {
                    if (progress != null) progress.onProgress(s.region.name, done, total);
                    MappedByteBuffer out = region(s.region, outDir, maps, files);
                    place(out, s.region, s.file, data);
                    done++;
                }
                seen.add(base);
            }

            /* tutti i file richiesti devono esserci */
            StringBuilder missing = new StringBuilder();
            for (String f : need.keySet()) if (!seen.contains(f)) missing.append(' ').append(f);
            if (missing.length() > 0)
                throw new BadRomException("Nello zip mancano questi file:" + missing);

            /* scrive su disco le regioni mappate */
            for (MappedByteBuffer b : maps.values()) b.force();
        }
        catch (Throwable t)
        {
            /* in caso di errore non restano regioni parziali */
            for (RandomAccessFile raf : files.values()) { try { raf.close(); } catch (IOException ignore) {} }
            for (RomLayout.RomRegion r : RomLayout.REGIONS) new File(outDir, r.name + ".bin").delete();
            throw t;
        }

        for (RandomAccessFile raf : files.values()) try { raf.close(); } catch (IOException ignore) {}

        for (RomLayout.RomRegion r : RomLayout.REGIONS)
        {
            // A region whose file list is empty is never mapped, so it has no .bin and fails here.
            // This throw comes after the cleanup block, so written files remain, but the marker
            // keeps the build incomplete.
            if (!new File(outDir, r.name + ".bin").isFile())
                throw new BadRomException("region " + r.name + " vuota");
        }
        // Deleted last, so only a fully successful build leaves no marker.
        new File(outDir, MARKER).delete();
    }

    private static long regionSize(RomLayout.RomRegion r)
    {
        long end = 0;
        for (RomLayout.RomFile f : r.files)
        {
            // The end of the last chunk a file writes. For off 0, len 6, chunk 2 and stride 4 this
            // is 0 + 2·4 + 2 = 10, which rounds up to a whole stride as (10 + 3) / 4 × 4 = 12.
            long top = f.off + ((long) f.len / r.chunk - 1) * r.stride + r.chunk;
            if (top > end) end = top;
        }
        return (end + r.stride - 1) / r.stride * r.stride;
    }

    private static MappedByteBuffer region(RomLayout.RomRegion r, File dir, Map<String, MappedByteBuffer> maps, Map<String, RandomAccessFile> files) throws IOException {
        MappedByteBuffer b = maps.get(r.name);
        if (b != null)
            return b;

        long size = regionSize(r);
        RandomAccessFile raf = new RandomAccessFile(new File(dir, r.name + ".bin"), "rw");
        // Truncating to zero first discards any earlier contents before the file is grown to the
        // region size.
        raf.setLength(0);
        raf.setLength(size);
        files.put(r.name, raf);
        b = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
        maps.put(r.name, b);

        return b;
    }

    private static void place(MappedByteBuffer out, RomLayout.RomRegion r, RomLayout.RomFile f, byte[] src)
    {
        int stride = r.stride;
        // Trailing source bytes that do not fill a whole chunk are not copied.
        int chunks = src.length / r.chunk;
        int di = (int) f.off;

        if (r.chunk == 2 && r.swap)
        {
            // Chunk i lands at off + i·stride, with its two bytes exchanged: for off 2, stride 4
            // and source A B C D, bytes 2 and 3 get B A and bytes 6 and 7 get D C.
            for (int si = 0; si < chunks; si++, di += stride)
            {
                out.put(di, src[(si << 1) + 1]);
                out.put(di + 1, src[(si << 1) + 0]);
            }
        }
        else if (r.chunk == 2)
        {
            for (int si = 0; si < chunks; si++, di += stride)
            {
                out.put(di, src[(si << 1) + 0]);
                out.put(di + 1, src[(si << 1) + 1]);
            }
        }
        else if (r.chunk == 1)
        {
            // With one-byte chunks the swap flag has no effect.
            for (int si = 0; si < chunks; si++, di += stride)
                out.put(di, src[si]);
        }
        else for (int si = 0; si < chunks; si++, di += stride)
        {
            for (int b = 0; b < r.chunk; b++)
            {
                // For wider chunks, swap reverses the byte order within each chunk.
                int sb = r.swap ? r.chunk - 1 - b : b;
                out.put(di + b, src[si * r.chunk + sb]);
            }
        }
    }

    /* dove mettere un file */
    private static final class Slot
    {
        final RomLayout.RomRegion region; final RomLayout.RomFile file;
        Slot(RomLayout.RomRegion r, RomLayout.RomFile f) { region = r; file = f; }
    }

    /** Lo zip non è il set ROM atteso. */
    static final class BadRomException extends IOException
    {
        /**
         * Extends IOException, so callers can catch a wrong ROM set separately from other I/O
         * errors.
         */
        BadRomException(String m) { super(m); }
    }
}
