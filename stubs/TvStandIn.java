/*
 * Stand-in for the game on the TV, not the game: the other end of the pad's UDP protocol
 * (PadView.netLoop). It answers each "RP" packet with "RA", prints the pad's state when it
 * changes, and sends an "RV" vibration for each line "rv AMP MS" typed on standard input.
 *
 * Run: java stubs/TvStandIn.java PORT
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

public class TvStandIn
{
    /** nomi dei bit B_* di PadView, dal bit 0 in su */
    private static final String[] NAMES =
        { "START", "COIN", "VIEW", "HAND", "SHUP", "SHDN", "MENU", "UP", "DOWN", "LEFT", "RIGHT" };

    /* l'ultimo pad che ha scritto: riceve le vibrazioni */
    private static volatile SocketAddress pad;

    public static void main(String[] args) throws Exception
    {
        DatagramSocket sock = new DatagramSocket(Integer.parseInt(args[0]));
        Thread input = new Thread(() -> commands(sock), "stdin");
        input.setDaemon(true);
        input.start();
        System.out.println("In ascolto sulla porta UDP " + args[0]);

        byte[] rx = new byte[64];
        byte[] ack = { 'R', 'A', 1, 0 };
        String last = "";
        int first = -1;
        while (true)
        {
            DatagramPacket p = new DatagramPacket(rx, rx.length);
            sock.receive(p);
            if (p.getLength() != 14 || rx[0] != 'R' || rx[1] != 'P') continue;
            pad = p.getSocketAddress();
            sock.send(new DatagramPacket(ack, ack.length, pad));

            int seq = u16(rx, 4), bt = u16(rx, 10);
            if (first < 0) first = seq;
            StringBuilder s = new StringBuilder("steer " + (short) u16(rx, 6)
                + " gas " + (rx[8] & 0xff) + " brake " + (rx[9] & 0xff) + " buttons");
            for (int i = 0; i < NAMES.length; i++) if ((bt & 1 << i) != 0) s.append(' ').append(NAMES[i]);
            // Everything but the sequence is the state.
            String state = s.toString();
            if (!state.equals(last)) System.out.println(state + "  (seq " + first + ".." + seq + ")");
            last = state;
        }
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8; }

    /* "rv AMP MS": byte 3 l'ampiezza, byte 4-5 la durata in ms */
    private static void commands(DatagramSocket sock)
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] w = line.trim().split("\\s+");
                try
                {
                    int amp = Integer.parseInt(w[1]), ms = Integer.parseInt(w[2]);
                    if (!w[0].equals("rv") || pad == null) throw new IllegalArgumentException();
                    byte[] rv = { 'R', 'V', 1, (byte) amp, (byte) ms, (byte) (ms >> 8) };
                    sock.send(new DatagramPacket(rv, rv.length, pad));
                }
                catch (RuntimeException e) { System.out.println("uso: rv AMP MS, dopo il primo pacchetto del pad"); }
            }
        }
        catch (Exception e) { System.out.println(e); }
    }
}
