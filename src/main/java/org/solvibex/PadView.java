/*
 * Turns the phone into a driving pad. Tilt from the gravity sensor (or the accelerometer) sets the
 * steering value, and touches on on-screen rectangles set the pedals and button bits. A "pad-net"
 * thread sends these as a 14-byte UDP packet on each pass of its loop and listens briefly for "RA"
 * and "RV" replies. Sensor and touch callbacks write volatile fields that the network thread
 * reads, and the network thread writes the ack time and failure flag that onDraw reads. Touches
 * hit nothing until onSizeChanged has laid out the rectangles, and stop() ends both the loop and
 * the sensor updates.
 */
package org.solvibex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Pad touch + sensore di gravità: manda al gioco pacchetti UDP "RP" con
 * sterzo, pedali e tasti e riceve le conferme "RA" e le vibrazioni "RV".
 * Lo sterzo arriva scalato -1..1.
 */
public class PadView extends View implements SensorEventListener
{
    /**
     * Bit masks OR-ed into the 16-bit button field sent in packet bytes 10 and 11; touch handling
     * sets them and onDraw tests them to light each key.
     */
    static final int B_START = 1 << 0;
    static final int B_COIN  = 1 << 1;
    static final int B_VIEW  = 1 << 2;
    static final int B_HAND  = 1 << 3;
    static final int B_SHUP  = 1 << 4;
    static final int B_SHDN  = 1 << 5;
    static final int B_MENU  = 1 << 6;
    static final int B_UP    = 1 << 7;
    static final int B_DOWN  = 1 << 8;
    static final int B_LEFT  = 1 << 9;
    static final int B_RIGHT = 1 << 10;

    /** inclinazione in gradi che corrisponde allo sterzo pieno */
    private static final float RANGE_DEG = 32f;

    /**
     * The host is resolved only once, inside netLoop; a lookup failure there sets netFailed
     * instead of throwing to the caller.
     */
    private final String host;
    private final int port;
    private final SensorManager sensorManager;
    private final Vibrator vibrator;

    /**
     * These volatile fields cross threads: the UI-side callbacks write steer, gas, brake and
     * buttons and the network thread reads them, while the network thread writes lastAck and
     * netFailed for onDraw.
     */
    private volatile boolean running = true;
    private volatile float steer = 0, gas = 0, brake = 0;
    private volatile int buttons = 0;
    /**
     * A value of 0 means no reply has ever arrived, so onDraw reports the pad as not connected
     * until the first "RA" or "RV".
     */
    private volatile long lastAck = 0;
    private volatile boolean netFailed = false; /* rete non partita: lo dice onDraw */

    /**
     * The filtered wheel angle, the neutral zero and the flags are used only by onSensorChanged
     * and onTouchEvent; needCenter starts true so the first reading becomes the zero.
     */
    private float angle = 0;        /* angolo del volante in gradi */
    private float neutral = 0;      /* zero impostato col tasto CENTRA */
    private boolean haveAngle = false;
    private boolean needCenter = true;
    private boolean invert = false; /* sterzo invertito (tasto "INV") */

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A top-row key: its rectangle, its label, the bit it adds to buttons (0 for the two special
     * keys) and its special action code.
     */
    private static class Btn
    {
        RectF r; String label; int bit;
        int special; /* 0 = normale, 1 = CENTRA, 2 = inverti sterzo */
        Btn(RectF r, String l, int b, int s) { this.r = r; label = l; bit = b; special = s; }
    }
    /**
     * Stays empty until onSizeChanged runs, so touches before layout match no key.
     */
    private Btn[] btns = new Btn[0];
    /**
     * Holds the previous combined touch state, with pedals on bits 20 and 21, and is used only to
     * detect newly pressed items for the haptic tick.
     */
    private int prevButtons = 0;
    private RectF gasR = new RectF(), brakeR = new RectF();
    private RectF upR = new RectF(), dnR = new RectF();
    /**
     * The last amplitude given to the vibrator, so a zero-amplitude request cancels only when
     * something was started.
     */
    private int lastAmp = 0;

    /**
     * Reads the saved inversion setting, listens to the gravity sensor or else the accelerometer,
     * and starts the network thread right away. With neither sensor present, steer stays 0.
     */
    public PadView(Context ctx, String host, int port)
    {
        super(ctx);
        this.host = host;
        this.port = port;
        setKeepScreenOn(true);

        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

        invert = ctx.getSharedPreferences("pad", Context.MODE_PRIVATE).getBoolean("invert", false);

        Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (s == null) s = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (s != null) sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);

        // The thread runs until stop() clears running or it is interrupted; the caller must call
        // stop() when the view is discarded.
        new Thread(new Runnable() { public void run() { netLoop(); } }, "pad-net").start();
    }

    /**
     * The loop notices the flag only at its next check, up to about a 5 ms receive plus an 11 ms
     * sleep later; the socket is then closed in netLoop's finally block.
     */
    public void stop()
    {
        running = false;
        sensorManager.unregisterListener(this);
    }

    private void netLoop()
    {
        DatagramSocket sock = null;
        try
        {
            sock = new DatagramSocket();
            // The 5 ms timeout makes receive return quickly when the game sends nothing, so the
            // sending rate does not depend on replies.
            sock.setSoTimeout(5); /* receive quasi non bloccante */
            InetAddress addr = InetAddress.getByName(host);
            // Packet layout: "RP", 1, 0, a little-endian sequence number, little-endian signed
            // steering, gas byte, brake byte, little-endian buttons, and two zero bytes.
            byte[] pkt = new byte[14];
            byte[] rx = new byte[16];
            int seq = 0;

            while (running)
            {
                // Clamps steering to -1..1 and scales it to a signed 16-bit value: 0.5 gives 16384
                // (0x4000, sent as 0x00, 0x40), and -1 gives -32767 (0x8001, sent as 0x01, 0x80).
                int st = Math.round(Math.max(-1f, Math.min(1f, steer)) * 32767f);
                pkt[0] = 'R'; pkt[1] = 'P'; pkt[2] = 1; pkt[3] = 0;
                // Only the low 16 bits of seq are sent, so the counter wraps at 65536 on the wire.
                pkt[4] = (byte) seq; pkt[5] = (byte) (seq >> 8); seq++;
                pkt[6] = (byte) st; pkt[7] = (byte) (st >> 8);
                // Touch sets the pedals to 0 or 1 only, so these bytes are 0x00 or 0xFF.
                pkt[8] = (byte) Math.round(gas * 255f);
                pkt[9] = (byte) Math.round(brake * 255f);
                // Both button bytes come from one read of the volatile field, so a touch update
                // cannot split them.
                int bt = buttons;
                pkt[10] = (byte) bt; pkt[11] = (byte) (bt >> 8);
                pkt[12] = 0; pkt[13] = 0;

                try { sock.send(new DatagramPacket(pkt, pkt.length, addr, port)); }
                catch (Exception ignored) { } /* pacchetto perso: si riprova al giro dopo */

                /* risposte del gioco: conferma connessione e vibrazioni */
                try
                {
                    DatagramPacket rp = new DatagramPacket(rx, rx.length);
                    sock.receive(rp);
                    // Replies longer than 16 bytes are truncated. "RA" needs 2 bytes; "RV" needs
                    // 6, with amplitude in byte 3 and a little-endian duration in ms in bytes 4
                    // and 5. Byte 2 is not read.
                    if (rp.getLength() >= 2 && rx[0] == 'R' && rx[1] == 'A')
                        lastAck = System.currentTimeMillis();
                    else if (rp.getLength() >= 6 && rx[0] == 'R' && rx[1] == 'V')
                    {
                        lastAck = System.currentTimeMillis();
                        // For example, bytes 3 to 5 of 200, 0x2C, 0x01 give amplitude 200 for 300
                        // ms.
                        rumble(rx[3] & 0xff, (rx[4] & 0xff) | ((rx[5] & 0xff) << 8));
                    }
                }
                catch (Exception ignored) { } /* timeout previsto */

                // Each pass takes about 11 ms plus up to 5 ms of waiting on receive; an interrupt
                // ends the loop.
                try { Thread.sleep(11); }
                catch (InterruptedException e) { break; }
                // Redraws on every pass so the connection text tracks lastAck even without
                // touches.
                postInvalidate();
            }
        }
        catch (Exception e) { netFailed = true; postInvalidate(); /* socket o host non disponibili */ }
        finally
        {
            if (sock != null) sock.close();
        }
    }

    /** vibrazione dal gioco -> motore del telefono (API 26+, altrimenti a soglie) */
    private void rumble(int amp, int ms)
    {
        // Runs on the network thread. Amplitude 0 stops the motor, but only if a nonzero amplitude
        // was last played.
        if (vibrator == null) return;
        try
        {
            if (amp == 0)
            {
                if (lastAmp != 0) vibrator.cancel();
                lastAmp = 0;
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Reflection reaches VibrationEffect, with the amplitude clamped to 1..255. On
                // failure the catch swallows the error and lastAmp keeps its old value.
                Class<?> ve = Class.forName("android.os.VibrationEffect");
                Object ef = ve.getMethod("createOneShot", long.class, int.class)
                    .invoke(null, (long) ms, Math.max(1, Math.min(255, amp)));
                Vibrator.class.getMethod("vibrate", ve).invoke(vibrator, ef);
            }
            else if (amp > 90) vibrator.vibrate(ms); /* rumble debole ignorato sui vecchi */
            // Also recorded on older systems when a weak rumble was skipped, so a later 0 still
            // calls cancel.
            lastAmp = amp;
        }
        catch (Throwable ignored) { }
    }

    /* ---------- sensore di gravità ---------- */
    @Override
    public void onSensorChanged(SensorEvent e)
    {
        // Only the x and y gravity components are used; z is ignored.
        float x = e.values[0], y = e.values[1];
        float rx, ry; /* x e y nel sistema dello schermo */

        // Rotation is read on every event, so steering follows orientation changes without
        // re-registering the listener.
        int rot = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getRotation();
        switch (rot)
        {
            // Sensor axes are turned into screen axes so steering follows the orientation.
            case Surface.ROTATION_90:  rx = -y; ry = x; break;
            case Surface.ROTATION_180: rx = -x; ry = -y; break;
            case Surface.ROTATION_270: rx = y; ry = -x; break;
            default: rx = x; ry = y; break;
        }

        /* volante verticale: gravità lungo lo schermo, inclinazione = atan2 */
        float ang = (float) Math.toDegrees(Math.atan2(-rx, ry));
        if (haveAngle)
        {
            /* leggero passa basso sull'angolo per togliere il fremito */
            float d = ang - angle;
            // Each event moves the angle halfway toward the new reading: 10° followed by a reading
            // of 20° gives 15°.
            angle += 0.5f * d;
        }
        else angle = ang;
        haveAngle = true;

        // After startup or a CENTRA press, the current filtered angle becomes the new zero.
        if (needCenter) { neutral = angle; needCenter = false; }

        // Example: a 16° tilt from neutral gives 0.5. The 0.02 dead zone is about 0.64°, and tilts
        // past 32° are clamped to ±1.
        float val = (angle - neutral) / RANGE_DEG;
        if (invert) val = -val;
        if (Math.abs(val) < 0.02f) val = 0;
        val = Math.max(-1f, Math.min(1f, val));
        steer = val;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) { }

    /* ---------- layout ---------- */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        // Layout sizes scale with height. For w = 1000 and h = 500: barH = 100 and pad = 15, so
        // each of the ten keys is (1000 - 165) / 10 = 83.5 wide and spans y = 15 to 92.5.
        float barH = h * 0.20f;
        float pad = h * 0.03f;

        /* riga di tasti in alto */
        String[] labels = { "MENU", "◀", "▲", "▼", "▶", "COIN", "START", "VIEW", "CENTRA", "INV" };
        // CENTRA and INV carry bit 0, so they add nothing to the sent buttons and act only through
        // their special codes.
        int[] bits = { B_MENU, B_LEFT, B_UP, B_DOWN, B_RIGHT, B_COIN, B_START, B_VIEW, 0, 0 };
        int[] specials = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 2 };
        btns = new Btn[labels.length];
        float bw = (w - pad * (labels.length + 1)) / labels.length;
        for (int i = 0; i < labels.length; i++)
        {
            float x0 = pad + i * (bw + pad);
            btns[i] = new Btn(new RectF(x0, pad, x0 + bw, barH - pad * 0.5f),
                labels[i], bits[i], specials[i]);
        }

        /* pedali: freno a sinistra, gas a destra */
        brakeR = new RectF(pad, barH + pad, w * 0.30f, h - pad);
        // With w = 1000, brake covers x 15..300 and gas covers x 700..985. The gear column covers
        // 315..685 and is split at cy = 300, so upshift spans y 115..292.5 and downshift spans
        // 307.5..485.
        gasR = new RectF(w * 0.70f, barH + pad, w - pad, h - pad);

        /* marce al centro, tra i due pedali */
        float m0 = w * 0.30f + pad, m1 = w * 0.70f - pad;
        float cy = (h + barH) * 0.5f;
        upR = new RectF(m0, barH + pad, m1, cy - pad * 0.5f);
        dnR = new RectF(m0, cy + pad * 0.5f, m1, h - pad);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // The state is rebuilt from scratch on every event from all pointers still down, so
        // lifting a finger releases whatever it held.
        int action = e.getActionMasked();
        int b = 0;
        float g = 0, br = 0;

        int n = e.getPointerCount();
        for (int i = 0; i < n; i++)
        {
            // The pointer that is lifting still appears in this event, so it is skipped to drop
            // its item now.
            if ((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
                && i == e.getActionIndex()) continue; /* questo tocco sta sparendo */
            // A cancel leaves b, g and br at zero, which releases everything.
            if (action == MotionEvent.ACTION_CANCEL) break;

            float x = e.getX(i), y = e.getY(i);
            // Pedals and gear buttons are checked first; a pointer inside one of them never
            // reaches the top-row loop.
            if (gasR.contains(x, y)) { g = 1f; continue; }
            if (brakeR.contains(x, y)) { br = 1f; continue; }
            if (upR.contains(x, y)) { b |= B_SHUP; continue; }
            if (dnR.contains(x, y)) { b |= B_SHDN; continue; }

            for (Btn bt : btns)
            {
                if (bt.r.contains(x, y))
                {
                    // Recenters on any down event while some pointer lies on CENTRA, not only when
                    // that pointer is the one going down.
                    if (bt.special == 1 && (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_POINTER_DOWN))
                    {
                        needCenter = true; /* rimetti a zero il volante */
                    }
                    else if (bt.special == 2 && (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_POINTER_DOWN)
                        && i == e.getActionIndex())
                    {
                        invert = !invert;
                        getContext().getSharedPreferences("pad", Context.MODE_PRIVATE)
                            .edit().putBoolean("invert", invert).apply();
                    }
                    b |= bt.bit;
                }
            }
        }

        /* tasto appena premuto: breve vibrazione al touch (motore del telefono) */
        int state = b | ((g > 0) ? 1 << 20 : 0) | ((br > 0) ? 1 << 21 : 0);
        if ((state & ~prevButtons) != 0 && vibrator != null)
        {
            try { vibrator.vibrate(12); } catch (Exception ignored) { }
        }
        prevButtons = state;

        // The network thread picks these up on its next pass.
        buttons = b;
        gas = g;
        brake = br;
        invalidate();
        return true;
    }

    /* ---------- disegno ---------- */
    private void box(Canvas c, RectF r, boolean on, int col, String txt, float sz)
    {
        paint.setStyle(Paint.Style.FILL);
        // Pressed items are drawn orange with dark text; otherwise the given color with light
        // text.
        paint.setColor(on ? Color.rgb(240, 168, 48) : col);
        // The corner radius is 14% of the shorter side.
        float rr = Math.min(r.width(), r.height()) * 0.14f;
        c.drawRoundRect(r, rr, rr, paint);
        paint.setColor(on ? Color.rgb(20, 20, 20) : Color.rgb(230, 237, 243));
        paint.setTextSize(sz);
        paint.setTextAlign(Paint.Align.CENTER);
        // Moving the baseline down by 0.35 × text size puts the text roughly at the vertical
        // center.
        c.drawText(txt, r.centerX(), r.centerY() + sz * 0.35f, paint);
    }

    @Override
    protected void onDraw(Canvas c)
    {
        int w = getWidth(), h = getHeight();
        c.drawColor(Color.rgb(13, 17, 23));
        // Text sizes scale with height: 5% of it per unit.
        float unit = h * 0.05f;

        int b = buttons;
        for (Btn bt : btns)
        {
            /* acceso se premuto, INV anche finché l'inversione è attiva */
            boolean on = ((bt.bit & b) != 0 && bt.bit != 0)
                || (bt.special == 2 && invert);
            box(c, bt.r, on, Color.rgb(33, 38, 45), bt.label, unit * 0.80f);
        }

        box(c, brakeR, brake > 0, Color.rgb(60, 28, 28), "FRENO", unit * 1.3f);
        box(c, gasR, gas > 0, Color.rgb(28, 52, 32), "GAS", unit * 1.3f);
        box(c, upR, (b & B_SHUP) != 0, Color.rgb(33, 38, 45), "MARCIA ▲", unit);
        box(c, dnR, (b & B_SHDN) != 0, Color.rgb(33, 38, 45), "MARCIA ▼", unit);

        /* indicatore di sterzo tra i due pulsanti marcia */
        float gx = (upR.left + upR.right) * 0.5f;
        float gy = (upR.bottom + dnR.top) * 0.5f;
        float gr = upR.width() * 0.45f;
        paint.setColor(Color.rgb(48, 54, 61));
        paint.setStrokeWidth(h * 0.012f);
        c.drawLine(gx - gr, gy, gx + gr, gy, paint);
        paint.setColor(Color.rgb(240, 168, 48));
        c.drawCircle(gx + steer * gr, gy, h * 0.022f, paint);

        // Counts as connected while a reply arrived within the last 1500 ms.
        boolean connected = System.currentTimeMillis() - lastAck < 1500;
        paint.setColor(connected ? Color.rgb(120, 200, 120) : Color.rgb(230, 120, 100));
        paint.setTextSize(unit * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        // A network start failure takes precedence over both connection messages.
        String st = netFailed ? "Rete o indirizzo non validi: " + host + ", riapri il pad"
            : connected ? "Connesso a " + host : "In attesa della TV " + host + "…";
        c.drawText(st, w * 0.5f, h - h * 0.012f, paint);
    }
}
