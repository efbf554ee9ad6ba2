package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the paired phone: a plain OBEX Object Push receiver on the streams of Robolectric's
 * Bluetooth socket. It keeps the name and the bytes that it got.
 */
public class PairedPhoneStub {
    public String name;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final int maxPacket;

    /** maxPacket is the largest packet that the phone announces in its CONNECT response. */
    public PairedPhoneStub(int maxPacket) {
        this.maxPacket = maxPacket;
    }

    /** Turns Bluetooth on with this phone as the one paired device and starts answering. */
    public void pair() throws IOException {
        final ShadowBluetoothSocket socket = pairDevice();
        final Thread thread = new Thread(() -> answer(new DataInputStream(socket.getOutputStreamSink()), socket.getInputStreamFeeder()));
        thread.setDaemon(true);
        thread.start();
    }

    /** Turns Bluetooth on with one paired device and returns the socket that the app will get to it. */
    public static ShadowBluetoothSocket pairDevice() throws IOException {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(phone));
        // Robolectric hands the same socket to every caller in a run.
        return shadowOf(phone.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    private void answer(DataInputStream in, OutputStream out) {
        try {
            while (true) {
                final int opcode = in.readUnsignedByte();
                final byte[] packet = new byte[in.readUnsignedShort() - 3];
                in.readFully(packet);
                if (opcode == 0x80) {
                    out.write(new byte[]{(byte) 0xA0, 0, 7, 0x10, 0, (byte) (maxPacket >> 8), (byte) maxPacket});
                } else if (opcode == 0x02 || opcode == 0x82) {
                    readHeaders(packet);
                    // Anything other than CONNECT or PUT is answered with success, and every PUT
                    // is accepted without checking its headers, where a real phone can refuse a
                    // transfer or ask its user first.
                    out.write(new byte[]{(byte) (opcode == 0x82 ? 0xA0 : 0x90), 0, 3});
                } else {
                    out.write(new byte[]{(byte) 0xA0, 0, 3});
                }
                out.flush();
                if (opcode == 0x81) {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The two high bits of a header id give its form: text or bytes with a length, 1 byte, 4 bytes. */
    private void readHeaders(byte[] packet) {
        for (int i = 0; i < packet.length; ) {
            final int id = packet[i] & 0xFF;
            final int length = id >= 0xC0 ? 5 : id >= 0x80 ? 2 : ((packet[i + 1] & 0xFF) << 8) | (packet[i + 2] & 0xFF);
            if (id == 0x01) {
                name = new String(packet, i + 3, length - 5, StandardCharsets.UTF_16BE);
            } else if (id == 0x48 || id == 0x49) {
                received.write(packet, i + 3, length - 3);
            }
            i += length;
        }
    }
}
