/*
 * Holds a fixed table of eight named memory regions and the image files that fill each one, with
 * each file's offset, checksum value and byte length. REQUIRED names the regions in the same order
 * as REGIONS. Each RomRegion carries its layout numbers and a varargs array of RomFile entries.
 * The class only stores this data; no code here reads files or checks the values.
 */
package org.solvibex;

final class RomLayout {
    /**
     * Matches, in order, the names of the eight entries in REGIONS, so a lookup by name agrees
     * between the two arrays.
     */
    static final String[] REQUIRED = {
        "crom", "banked_crom", "vrom", "sound_program", "sound_samples", "mpeg_program", "mpeg_music", "driveboard_program"
    };

    /**
     * Offsets follow each region's layout numbers. In crom, four files sit at 0, 2, 4 and 6, so
     * four files times chunk 2 equals stride 8; vrom repeats this with 16 × 2 = 32. In
     * banked_crom, each group of four 4194304-byte files spans 16777216 bytes, which is why the
     * next group starts at 0x01000000. Where stride equals chunk, as in sound_samples and
     * mpeg_music, files lie end to end, with each offset advancing by len (0x400000 = 4194304).
     */
    static final RomRegion[] REGIONS = {
        new RomRegion("crom", 8, 2, true,
            new RomFile("epr-20635.20", 0x00000000, 2033665855L, 2097152),
            new RomFile("epr-20634.19", 0x00000002, 1168151109L, 2097152),
            new RomFile("epr-20633.18", 0x00000004, 4121055012L, 2097152),
            new RomFile("epr-20632.17", 0x00000006, 1747560449L, 2097152)),
        new RomRegion("banked_crom", 8, 2, true,
            new RomFile("mpr-20605.4", 0x00000000, 5321729L, 4194304),
            new RomFile("mpr-20604.3", 0x00000002, 2579886998L, 4194304),
            new RomFile("mpr-20603.2", 0x00000004, 2903346872L, 4194304),
            new RomFile("mpr-20602.1", 0x00000006, 1624221482L, 4194304),
            new RomFile("mpr-20609.8", 0x01000000, 3225207013L, 4194304),
            new RomFile("mpr-20608.7", 0x01000002, 211486065L, 4194304),
            new RomFile("mpr-20607.6", 0x01000004, 1839749795L, 4194304),
            new RomFile("mpr-20606.5", 0x01000006, 119838973L, 4194304),
            new RomFile("mpr-20613.12", 0x02000000, 691585241L, 4194304),
            new RomFile("mpr-20612.11", 0x02000002, 1914324150L, 4194304),
            new RomFile("mpr-20611.10", 0x02000004, 1570737058L, 4194304),
            new RomFile("mpr-20610.9", 0x02000006, 3068198734L, 4194304)),
        new RomRegion("vrom", 32, 2, false,
            new RomFile("mpr-20616.26", 0x00000000, 3776827275L, 4194304),
            new RomFile("mpr-20617.27", 0x00000002, 2527915839L, 4194304),
            new RomFile("mpr-20618.28", 0x00000004, 1814565505L, 4194304),
            new RomFile("mpr-20619.29", 0x00000006, 262559769L, 4194304),
            new RomFile("mpr-20620.30", 0x00000008, 4000929887L, 4194304),
            new RomFile("mpr-20621.31", 0x0000000a, 983110799L, 4194304),
            new RomFile("mpr-20622.32", 0x0000000c, 102297686L, 4194304),
            new RomFile("mpr-20623.33", 0x0000000e, 3438484357L, 4194304),
            new RomFile("mpr-20624.34", 0x00000010, 2431846710L, 4194304),
            new RomFile("mpr-20625.35", 0x00000012, 83363066L, 4194304),
            new RomFile("mpr-20626.36", 0x00000014, 762091478L, 4194304),
            new RomFile("mpr-20627.37", 0x00000016, 2706303089L, 4194304),
            new RomFile("mpr-20628.38", 0x00000018, 3148360099L, 4194304),
            new RomFile("mpr-20629.39", 0x0000001a, 3939691313L, 4194304),
            new RomFile("mpr-20630.40", 0x0000001c, 3428352440L, 4194304),
            new RomFile("mpr-20631.41", 0x0000001e, 1555472381L, 4194304)),
        new RomRegion("sound_program", 2, 2, true,
            new RomFile("epr-20636.21", 0x00000000, 1899621368L, 524288)),
        new RomRegion("sound_samples", 2, 2, true,
            new RomFile("mpr-20614.22", 0x00000000, 2744323658L, 4194304),
            new RomFile("mpr-20615.24", 0x00400000, 1659414858L, 4194304)),
        new RomRegion("mpeg_program", 2, 2, true,
            new RomFile("epr-20641.2", 0x00000000, 3384287285L, 131072)),
        new RomRegion("mpeg_music", 1, 1, false,
            new RomFile("mpr-20637.57", 0x00000000, 3597568514L, 4194304),
            new RomFile("mpr-20638.58", 0x00400000, 3511759746L, 4194304),
            new RomFile("mpr-20639.59", 0x00800000, 4133501819L, 4194304),
            new RomFile("mpr-20640.60", 0x00c00000, 2666137527L, 4194304)),
        new RomRegion("driveboard_program", 1, 1, false,
            new RomFile("epr-20512.bin", 0x00000000, 3479450893L, 65536))
    };

    static final class RomRegion {
        final String name;
        /**
         * Stride divided by chunk gives how many files share one row of offsets: 8 / 2 = 4 for
         * crom and each banked_crom group, 32 / 2 = 16 for vrom, and 1 where files lie end to end.
         */
        final int stride;
        final int chunk;
        final boolean swap;
        final RomFile[] files;

        RomRegion(String name, int stride, int chunk, boolean swap, RomFile... files) {
            this.name = name;
            this.stride = stride;
            this.chunk = chunk;
            this.swap = swap;
            this.files = files;
        }
    }

    static final class RomFile {
        final String name;
        /**
         * Byte position within the region; every shown value also fits in an int.
         */
        final long off;
        /**
         * Held as a long because several values, such as 4121055012, exceed Integer.MAX_VALUE
         * while still fitting in 32 unsigned bits.
         */
        final long crc;
        /**
         * Shown sizes range from 65536 to 4194304, and in end-to-end regions each following offset
         * grows by exactly this amount.
         */
        final int len;

        RomFile(String name, long off, long crc, int len) {
            this.name = name;
            this.off = off;
            this.crc = crc;
            this.len = len;
        }
    }
}
