/*
 * Robolectric tests drive MainActivity through its views by child index (0 status, 1 import, 2
 * host, 3 port, 4 PAD), with a loopback UDP socket taking the TV's side. Gravity readings are fed
 * in through the shadow SensorManager, and touches are built as multi-pointer MotionEvents at
 * fixed fractions of the pad's size. until() polls the socket for up to 3 s and returns the first
 * packet a predicate accepts. Outgoing packets are decoded by fixed byte offsets. Every controller
 * that is started is kept, so tearDown can destroy it before closing the socket.
 */
package org.solvibex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Copy of MainActivity's private READY text, compared with the status line.
     */
    private static final String READY = "ROM pronta: nessuna importazione necessaria";

    /**
     * Each started activity is kept so tearDown can run its lifecycle to destroy, which stops any
     * open pad.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private DatagramSocket tv;
    /**
     * Sender of the last packet received, used to aim replies back at the pad's socket.
     */
    private DatagramPacket from;
    /**
     * Created in pad() and used as the source of every injected tilt event.
     */
    private Sensor gravity;

    @Before
    public void setUp() throws Exception
    {
        tv = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A 100 ms timeout lets receive return often enough for until() to check its deadline.
        tv.setSoTimeout(100);
    }

    @After
    public void tearDown()
    {
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        tv.close();
    }

    private MainActivity start()
    {
        // setup() takes the activity through create, start, resume and visible, so its views get
        // laid out.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private static View view(Activity a, int i)
    {
        // Child 0 of the content frame is whatever setContentView set: the column before PAD, the
        // PadView after. A negative index returns that root itself.
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return i < 0 ? root : ((ViewGroup) root).getChildAt(i);
    }

    /**
     * Runs tasks queued on the main looper, such as status updates posted from the import thread.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static Vibrator vibrator()
    {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** scrive indirizzo e porta e tocca PAD */
    private static View openPad(MainActivity a, String host, String port)
    {
        ((TextView) view(a, 2)).setText(host);
        ((TextView) view(a, 3)).setText(port);
        // Idling after the click lets the new content view be laid out before the caller measures
        // it.
        view(a, 4).performClick();
        idle();
        return view(a, -1);
    }

    private PadView pad(MainActivity a)
    {
        // The gravity sensor is added before the pad is opened, so it already exists when the
        // PadView is created.
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravity);
        PadView p = (PadView) openPad(a, "127.0.0.1", String.valueOf(tv.getLocalPort()));
        // A laid-out pad is required, because every touch position is a fraction of its width and
        // height.
        assertTrue(p.getWidth() > 0);
        return p;
    }

    /** lettura di gravità: lo schermo (sx, sy) riportato agli assi del sensore per la rotazione */
    private void tilt(Activity a, int rot, double deg, int times)
    {
        // At deg 16 this gives sx ≈ -2.70 and sy ≈ 9.42; at deg 0 it gives (0, 9.8), the screen
        // held upright.
        float sx = (float) (-9.8 * Math.sin(Math.toRadians(deg))), sy = (float) (9.8 * Math.cos(Math.toRadians(deg)));
        // For rotation 1 the screen axes map to the sensor as (sy, -sx), so deg 16 becomes (9.42,
        // 2.70). Each event gets its own copy of the array.
        float[] v = rot == 0 ? new float[] { sx, sy, 0 } : new float[] { sy, -sx, 0 };
        for (int i = 0; i < times; i++)
            shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(v.clone()).build());
    }

    /** il primo pacchetto ricevuto che soddisfa la condizione, entro 3 s */
    private byte[] until(Predicate<byte[]> ok) throws Exception
    {
        // Timeouts just loop again until this 3 s deadline, then the assertion fails.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end)
        {
            // The 32-byte buffer is larger than any packet; copyOf trims the result to the
            // received length.
            DatagramPacket p = new DatagramPacket(new byte[32], 32);
            try { tv.receive(p); } catch (SocketTimeoutException e) { continue; }
            // Updated for every packet, whether or not the predicate accepts it.
            from = p;
            byte[] b = Arrays.copyOf(p.getData(), p.getLength());
            if (ok.test(b)) return b;
        }
        throw new AssertionError("nessun pacchetto atteso");
    }

    /** aspetta un pacchetto con lo sterzo a 2 passi dal valore atteso */
    private void steerReaches(int want) throws Exception
    {
        // Accepts any steer value within 2 of the target.
        until(b -> Math.abs(steer(b) - want) <= 2);
    }

    /**
     * Steer is a signed 16-bit little-endian value at bytes 6–7: 0x00, 0xC0 gives 0xC000, which
     * the short cast makes -16384.
     */
    private static int steer(byte[] b) { return (short) ((b[6] & 0xff) | (b[7] << 8)); }
    private static int gas(byte[] b) { return b[8] & 0xff; }
    private static int brake(byte[] b) { return b[9] & 0xff; }
    /**
     * The button mask is an unsigned little-endian 16-bit value at bytes 10–11.
     */
    private static int buttons(byte[] b) { return (b[10] & 0xff) | ((b[11] & 0xff) << 8); }

    /** un dito per punto; per POINTER_DOWN e POINTER_UP il dito che cambia è l'ultimo */
    private static MotionEvent touch(int action, float[]... at)
    {
        int n = at.length;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their positions, so the last coordinate pair is always the pointer
            // with the highest id.
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = at[i][0];
            pc[i].y = at[i][1];
        }
        // Puts the last pointer's index into the action: with three points, POINTER_DOWN carries
        // index 2.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Gas is at 85% of the width and brake at 15%, both at 60% of the height.
     */
    private static float[] gasAt(View p) { return new float[] { p.getWidth() * 0.85f, p.getHeight() * 0.6f }; }
    private static float[] brakeAt(View p) { return new float[] { p.getWidth() * 0.15f, p.getHeight() * 0.6f }; }

    /** centro del tasto i della riga in alto (MENU, ◀, ▲, ▼, ▶, COIN, START, VIEW, CENTRA, INV) */
    private static float[] button(View p, int i)
    {
        // Ten buttons share the width with 11 gaps of 3% of the height. On a 1080×1920 view the
        // gap is 57.6 and bw is 44.64, so button 6 is centred at x 693.36, y 192.
        float pad = p.getHeight() * 0.03f, bw = (p.getWidth() - pad * 11) / 10;
        return new float[] { pad + i * (bw + pad) + bw / 2, p.getHeight() * 0.1f };
    }

    private static void tap(View p, float[] at)
    {
        // A tap is a down and an up at the same point, with no movement in between.
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at));
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at));
    }

    // Job 1: pedals, gears and buttons go out in "RP" packets (tilt: job 3); a new press vibrates.
    @Test
    public void padSendsPedalsGearsAndButtons() throws Exception
    {
        PadView p = pad(start());
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, gasAt(p)));
        // Only the first touch is checked here; a 12 ms vibration must already have been requested
        // when dispatch returns.
        assertEquals(12, shadowOf(vibrator()).getMilliseconds());
        until(b -> gas(b) == 0xFF);

        float[] gearUp = { p.getWidth() * 0.5f, p.getHeight() * 0.4f };
        // The gas finger stays down while START and the spot at mid-width, 40% height are added,
        // so the packet should carry START|SHUP with gas still full.
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, gasAt(p), button(p, 6), gearUp));
        byte[] b = until(x -> buttons(x) != 0);
        assertEquals(PadView.B_START | PadView.B_SHUP, buttons(b));
        assertEquals(0xFF, gas(b));
    }

    // Job 2: "RV" from the TV vibrates for its duration; amplitude 0 stops it.
    @Test
    public void rumbleRepliesVibrate() throws Exception
    {
        pad(start());
        // Any packet will do: it only fills in the pad's address for the reply.
        until(b -> true);
        // Version 1, amplitude 200, duration 0x012C little-endian, which is 300 ms.
        byte[] rv = { 'R', 'V', 1, (byte) 200, 0x2C, 0x01 };
        tv.send(new DatagramPacket(rv, rv.length, from.getSocketAddress()));
        long end = System.currentTimeMillis() + 3000;
        while (shadowOf(vibrator()).getMilliseconds() != 300 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(300, shadowOf(vibrator()).getMilliseconds());

        // The same packet with amplitude 0 should cancel the vibration.
        rv[3] = 0;
        tv.send(new DatagramPacket(rv, rv.length, from.getSocketAddress()));
        while (!shadowOf(vibrator()).isCancelled() && System.currentTimeMillis() < end + 3000) Thread.sleep(10);
        assertTrue(shadowOf(vibrator()).isCancelled());
    }

    // Job 3: INV flips the steer and is remembered; CENTRA takes the current tilt as zero.
    @Test
    public void invertIsRememberedAndCentreZeroes() throws Exception
    {
        MainActivity a = start();
        PadView p = pad(a);
        // A 0° reading first, then 40 at 16°, which should settle at 16384.
        tilt(a, 0, 0, 1);
        tilt(a, 0, 16, 40);
        steerReaches(16384);
        // INV is button 9; the same tilt should then read with its sign flipped.
        tap(p, button(p, 9));
        tilt(a, 0, 16, 1);
        steerReaches(-16384);

        // CENTRA is button 8; it takes the current 16° as zero, so the same tilt should then read
        // 0.
        tap(p, button(p, 8));
        tilt(a, 0, 16, 1);
        steerReaches(0);

        // A fresh activity, with no INV tap, still gives -16384 for 16°, which shows the inversion
        // was kept.
        MainActivity again = start();
        pad(again);
        tilt(again, 0, 0, 1);
        tilt(again, 0, 16, 40);
        steerReaches(-16384);
    }

    // Job 4: the picked zip becomes the region files, with progress; a wrong set shows the error.
    @Test
    public void importWritesRegionsOrShowsError() throws Exception
    {
        MainActivity a = start();
        TextView status = (TextView) view(a, 0);
        List<String> shown = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int st, int c, int after) { }
            public void onTextChanged(CharSequence s, int st, int before, int c) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) { }
        });
        File rom = new File(a.getFilesDir(), "rom");

        // A full set should end READY, report its first progress step and leave eight .bin files.
        assertEquals(READY, importZip(a, TestRoms.zip(null, null)));
        assertTrue(shown.contains("Importazione: crom 0/41"));
        assertEquals(8, rom.list((d, n) -> n.endsWith(".bin")).length);

        // One changed byte in this file should fail the import with a CRC message naming it.
        String err = importZip(a, TestRoms.zip("mpr-20614.22", null));
        assertTrue(err, err.startsWith("Importazione non riuscita: CRC errato in mpr-20614.22"));
        // After the failure no .bin files remain, including those from the earlier good import.
        assertEquals(0, rom.list((d, n) -> n.endsWith(".bin")).length);
    }

    private String importZip(MainActivity a, byte[] zip) throws Exception
    {
        // The URI is built from the zip's length; the shadow resolver returns the registered
        // stream when the activity opens it.
        Uri uri = Uri.parse("content://picker/set" + zip.length + ".zip");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(zip));
        view(a, 1).performClick();
        // The picker intent is captured rather than launched, then answered with RESULT_OK and the
        // URI, which calls onActivityResult.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/zip", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        TextView status = (TextView) view(a, 0);
        // Up to 20 s, idling the main looper so posted status updates land, until a final success
        // or failure text appears.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            idle();
            String s = status.getText().toString();
            if (s.equals(READY) || s.startsWith("Importazione non riuscita")) return s;
            Thread.sleep(20);
        }
        throw new AssertionError("importazione non finita");
    }

    // Job 5: a finished set is ready at start; a leftover marker is not; no pad without an address.
    @Test
    public void startTellsWhetherRomIsReady() throws Exception
    {
        File rom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rom");
        // The set is built directly, with no progress callback, before any activity exists.
        RomBuilder.build(new ByteArrayInputStream(TestRoms.zip(null, null)), rom, null);
        assertEquals(READY, ((TextView) view(start(), 0)).getText().toString());

        // A leftover .building marker must make an otherwise complete folder read as missing.
        assertTrue(new File(rom, ".building").createNewFile());
        MainActivity a = start();
        assertEquals("ROM mancante: importa lo zip del set", ((TextView) view(a, 0)).getText().toString());

        // An empty host keeps the form on screen and shows the toast.
        assertFalse(openPad(a, "", "9000") instanceof PadView);
        assertEquals("Scrivi indirizzo e porta della TV", ShadowToast.getTextOfLatestToast());
        // A non-numeric port is rejected as well.
        assertFalse(openPad(a, "127.0.0.1", "tv") instanceof PadView);
    }

    @Test
    public void packetLayoutAndSequence() throws Exception
    {
        pad(start());
        byte[] first = until(b -> true), next = until(b -> true);
        // A pad packet has 14 bytes: "RP", version 1, a zero byte, and bytes 12–13 both zero.
        assertEquals(14, first.length);
        assertArrayEquals(new byte[] { 'R', 'P', 1, 0 }, Arrays.copyOf(first, 4));
        assertEquals(0, first[12] | first[13]);
        // The sequence number is a little-endian 16-bit value at bytes 4–5 and goes up by one per
        // packet.
        int seq = (first[4] & 0xff) | ((first[5] & 0xff) << 8);
        assertEquals(seq + 1, (next[4] & 0xff) | ((next[5] & 0xff) << 8));
    }

    @Test
    public void steerClampsAndHasDeadZone() throws Exception
    {
        MainActivity a = start();
        pad(a);
        tilt(a, 0, 0, 1);
        // -50° is past full lock, so the steer clamps to -32767.
        tilt(a, 0, -50, 40);
        steerReaches(-32767);
        // Half a degree is inside the dead zone and must read exactly 0.
        tilt(a, 0, 0.5, 40);
        until(b -> steer(b) == 0);
    }

    @Test
    public void landscapeSteerFollowsRotation() throws Exception
    {
        // The display rotation is set before the activity starts; tilts are then given in
        // rotation-1 axes, and -8° should read -8192.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(1);
        MainActivity a = start();
        pad(a);
        tilt(a, 1, 0, 1);
        tilt(a, 1, -8, 40);
        steerReaches(-8192);
    }

    @Test
    public void padSurvivesRotation() throws Exception
    {
        PadView p = pad(start());
        // After a configuration change to landscape, the same PadView instance must still be the
        // content view.
        RuntimeEnvironment.setQualifiers("+land");
        started.get(0).configurationChange();
        assertSame(p, view(started.get(0).get(), -1));
    }

    @Test
    public void pointerUpAndCancelReleaseControls() throws Exception
    {
        PadView p = pad(start());
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, brakeAt(p)));
        // Brake goes down first and gas second, so gas is the last pointer.
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, brakeAt(p), gasAt(p)));
        until(b -> gas(b) == 0xFF && brake(b) == 0xFF);

        // POINTER_UP lifts the last pointer (gas), so gas drops to 0 while brake stays full.
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, brakeAt(p), gasAt(p)));
        assertEquals(0xFF, brake(until(b -> gas(b) == 0)));

        // CANCEL should release the controls still held, here the brake.
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, brakeAt(p)));
        until(b -> brake(b) == 0);
    }
}
