package org.solvibex;

/** Risorse minime dell'app: l'icona del lanciatore. */
public final class R
{
    private R() {}

    public static final class mipmap
    {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
    }

    public static final class color
    {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }
}
