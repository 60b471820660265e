/*
 * Builds ROM folders from zips made by TestRoms and checks them. For a full set it checks each
 * region file's size, the bytes at chosen offsets, the progress steps and the completion check. A
 * changed CRC or a missing file must throw BadRomException with a message naming the file and
 * leave no .bin files. Positions are read back with RandomAccessFile and compared with bytes
 * picked, in a chosen order, from the 4-byte content made for a given CRC.
 */
package org.solvibex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RomBuilderTest
{
    /**
     * Each test gets a new empty folder, deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads n bytes at pos; readFully throws if the file ends first.
     */
    private static byte[] at(File f, long pos, int n) throws IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
        {
            byte[] b = new byte[n];
            raf.seek(pos);
            raf.readFully(b);
            return b;
        }
    }

    /**
     * Reorders the 4 bytes generated for a CRC: order 1, 0 gives the first pair swapped.
     */
    private static byte[] bytes(long crc, int... order)
    {
        byte[] d = TestRoms.forCrc(crc), out = new byte[order.length];
        for (int i = 0; i < order.length; i++) out[i] = d[order[i]];
        return out;
    }

    private static String[] bins(File dir)
    {
        // Only .bin files count, so marker files such as .building are left out.
        return dir.list((d, n) -> n.endsWith(".bin"));
    }

    @Test
    public void wholeSetBuildsEveryRegion() throws IOException
    {
        // A subfolder that does not exist yet; the files found inside it afterwards show that
        // build creates it.
        File dir = new File(tmp.getRoot(), "rom");
        List<String> steps = new ArrayList<>();
        RomBuilder.build(new ByteArrayInputStream(TestRoms.zip(null, null)), dir,
            (what, done, total) -> steps.add(what + " " + done + "/" + total));

        String[] names = { "crom", "banked_crom", "vrom", "sound_program", "sound_samples",
            "mpeg_program", "mpeg_music", "driveboard_program" };
        // Expected lengths in the same order as names: crom is 0x800000 (8 MiB) and vrom is
        // 0x4000000 (64 MiB).
        long[] sizes = { 0x800000, 0x3000000, 0x4000000, 0x80000, 0x800000, 0x20000, 0x1000000, 0x10000 };
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], sizes[i], new File(dir, names[i] + ".bin").length());

        // crom: stride 8, byte-swapped
        File crom = new File(dir, "crom.bin");
        // The file's bytes 0–1 land swapped at offset 2, and bytes 2–3 eight bytes further on, at
        // offset 10.
        assertArrayEquals(bytes(1168151109L, 1, 0), at(crom, 2, 2));
        assertArrayEquals(bytes(1168151109L, 3, 2), at(crom, 10, 2));
        // sound_samples: end to end, swapped
        assertArrayEquals(bytes(1659414858L, 1, 0, 3, 2), at(new File(dir, "sound_samples.bin"), 0x400000, 4));
        // mpeg_music: byte by byte
        assertArrayEquals(bytes(3511759746L, 0, 1, 2, 3), at(new File(dir, "mpeg_music.bin"), 0x400000, 4));

        // 41 steps counted from 0, so the last reports 40/41 and none reports 41/41.
        assertEquals(41, steps.size());
        assertEquals("crom 0/41", steps.get(0));
        assertEquals("driveboard_program 40/41", steps.get(40));
        assertTrue(RomBuilder.isComplete(dir));

        // a marker left by an interrupted build
        assertTrue(new File(dir, ".building").createNewFile());
        assertFalse(RomBuilder.isComplete(dir));
    }

    @Test
    public void wrongCrcLeavesNoRegion() throws IOException
    {
        File dir = tmp.getRoot();
        try
        {
            // The temp root itself is the target folder here.
            RomBuilder.build(new ByteArrayInputStream(TestRoms.zip("epr-20512.bin", null)), dir, null);
            fail();
        }
        catch (RomBuilder.BadRomException e)
        {
            // startsWith, because the message goes on after the file name.
            assertTrue(e.getMessage(), e.getMessage().startsWith("CRC errato in epr-20512.bin"));
        }
        // The failed build leaves no region file and no completed state.
        assertEquals(0, bins(dir).length);
        assertFalse(RomBuilder.isComplete(dir));
    }

    @Test
    public void missingFileIsNamed() throws IOException
    {
        File dir = tmp.getRoot();
        try
        {
            RomBuilder.build(new ByteArrayInputStream(TestRoms.zip(null, "mpr-20625.35")), dir, null);
            fail();
        }
        catch (RomBuilder.BadRomException e)
        {
            // A missing file gets an exact message listing just that name.
            assertEquals("Nello zip mancano questi file: mpr-20625.35", e.getMessage());
        }
        assertEquals(0, bins(dir).length);
    }
}
