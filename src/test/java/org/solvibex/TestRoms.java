package org.solvibex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zip di prova: ogni file di RomLayout è di 4 byte, scelti perché il CRC32 torni. */
final class TestRoms
{
    private TestRoms() {}

    private static final int[] TABLE = new int[256];
    static
    {
        for (int i = 0; i < 256; i++)
        {
            int c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            TABLE[i] = c;
        }
    }

    /** 4 byte con il CRC32 dato: la CRC a tabella fatta girare all'indietro. */
    static byte[] forCrc(long crc)
    {
        int reg = (int) crc ^ 0xFFFFFFFF;
        int[] idx = new int[4];
        for (int k = 3; k >= 0; k--)
        {
            for (int i = 0; i < 256; i++)
                if (TABLE[i] >>> 24 == reg >>> 24) { idx[k] = i; break; }
            reg = (reg ^ TABLE[idx[k]]) << 8;
        }
        byte[] out = new byte[4];
        reg = 0xFFFFFFFF;
        for (int k = 0; k < 4; k++)
        {
            out[k] = (byte) (reg ^ idx[k]);
            reg = TABLE[idx[k]] ^ (reg >>> 8);
        }
        return out;
    }

    /** Il set intero in una cartella; "bad" ha un byte cambiato, "omit" manca. */
    static byte[] zip(String bad, String omit) throws IOException
    {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bao))
        {
            for (RomLayout.RomRegion r : RomLayout.REGIONS) for (RomLayout.RomFile f : r.files)
            {
                if (f.name.equals(omit)) continue;
                byte[] d = forCrc(f.crc);
                if (f.name.equals(bad)) d[0]++;
                z.putNextEntry(new ZipEntry("set/" + f.name));
                z.write(d);
                z.closeEntry();
            }
        }
        return bao.toByteArray();
    }
}
