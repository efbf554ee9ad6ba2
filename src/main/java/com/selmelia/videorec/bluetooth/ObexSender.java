/*
 * Pushes one file to the first bonded Bluetooth device over an RFCOMM socket. It uses a hand-built
 * request/response packet exchange in which every packet is a one-byte code followed by a two-byte
 * big-endian total length. sendFileToPairedPhone runs connect, then sendFile, then disconnect, and
 * each request waits for one reply from readPacket before the next is written. The size agreed in
 * connect decides how sendFile splits the file into PUT packets.
 */
package com.selmelia.videorec.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class ObexSender {

    private static final UUID OPP_UUID = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "ObexSender";

    private static final int OP_CONNECT = 0x80;
    private static final int OP_DISCONNECT = 0x81;
    private static final int OP_PUT = 0x02;
    private static final int OP_PUT_FINAL = 0x82;

    private static final int RESP_CONTINUE = 0x90;
    private static final int RESP_OK = 0xA0;

    private static final int HI_NAME = 0x01;
    private static final int HI_LENGTH = 0xC3;
    private static final int HI_BODY = 0x48;
    private static final int HI_BODY_END = 0x49;

    @SuppressLint("MissingPermission")
    public void sendFileToPairedPhone(String fileName, InputStream fileInputStream, long fileSize) throws IOException {
        Log.i(TAG, "=== Начало отправки файла '" + fileName + "' (" + fileSize + " байт) ===");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth hardware, and a disabled one is
        // rejected the same way.
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth выключен");
        }

        BluetoothDevice target = null;
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        // The set's iteration order decides which device is used when more than one is paired.
        for (BluetoothDevice d : bonded) {
            target = d; // Берем первое парное устройство
            break;
        }

        if (target == null) {
            throw new IOException("Нет спаренных устройств");
        }

        Log.i(TAG, "Устройство: " + target.getName());

        BluetoothSocket socket = null;
        try {
            socket = target.createRfcommSocketToServiceRecord(OPP_UUID);
            // connect blocks until the link is up or throws an IOException, which propagates to
            // the caller.
            socket.connect();

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            int mtu = connect(out, in);
            Log.d(TAG, "Согласован пакет: " + mtu + " байт");

            sendFile(out, in, fileName, fileInputStream, fileSize, mtu);

            disconnect(out, in);

            Log.i(TAG, "=== Успешно отправлено ===");
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the 3-byte header in a loop, because a single read may return fewer bytes. The length
     * field counts the whole packet including those 3 bytes, so for A0 00 07 the array is 7 long
     * and 4 more bytes are read.
     */
    private ObexPacket readPacket(InputStream in) throws IOException {
        byte[] header = new byte[3];
        int read = 0;
        while (read < 3) {
            int n = in.read(header, read, 3 - read);
            if (n == -1)
                throw new IOException("Connection closed");
            read += n;
        }

        int code = header[0] & 0xFF;
        int len = ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);

        byte[] data = new byte[len];
        System.arraycopy(header, 0, data, 0, 3);

        read = 3;
        while (read < len) {
            int n = in.read(data, read, len - read);
            if (n == -1)
                break;
            read += n;
        }

        return new ObexPacket(code, data);
    }

    private int connect(OutputStream out, InputStream in) throws IOException {
        // The 0x00 0x07 pair is the total length of this 7-byte request.
        byte[] request = {
                (byte) OP_CONNECT,
                0x00, 0x07,
                0x10, 0x00,
                (byte) 0xFF, (byte) 0xFE
        };
        out.write(request);
        out.flush();

        ObexPacket resp = readPacket(in);
        if (resp.code != RESP_OK) {
            throw new IOException("Connect failed: 0x" + Integer.toHexString(resp.code));
        }

        // Bytes 5 and 6 of the reply are read as a big-endian packet size, so 04 00 gives 1024. A
        // reply shorter than 7 bytes falls back to 0xFF.
        if (resp.data.length >= 7) {
            return ((resp.data[5] & 0xFF) << 8) | (resp.data[6] & 0xFF);
        }
        return 0xFF;
    }

    private void disconnect(OutputStream out, InputStream in) throws IOException {
        byte[] request = {
                (byte) OP_DISCONNECT,
                0x00, 0x03
        };
        out.write(request);
        out.flush();
        // The reply is read so the exchange completes, but its code is not checked.
        readPacket(in);
    }

    private void sendFile(OutputStream out, InputStream in, String name, InputStream fileStream, long size, int mtu)
            throws IOException {
        // The name is encoded as UTF-16BE, and the larger array supplies two zero bytes at the
        // end. For example, "a.mp4" gives 10 bytes plus 2, so 12 bytes.
        byte[] nameUnicode = name.getBytes(StandardCharsets.UTF_16BE);
        byte[] nameHeader = new byte[nameUnicode.length + 2]; // +2 for null terminator
        System.arraycopy(nameUnicode, 0, nameHeader, 0, nameUnicode.length);
        // Null terminator is implicit in the array

        boolean first = true;
        // With an agreed size of 1024, each chunk holds 924 bytes, so a 2000-byte file goes out as
        // 924, 924 and 152.
        int maxBody = mtu - 100; // запас под заголовки
        byte[] buf = new byte[maxBody];
        long sent = 0;

        while (sent < size) {
            int chunkSize = (int) Math.min(size - sent, maxBody);
            int read = 0;
            // Keeps reading until the chunk is full, because a single read may return less. The
            // loop stops early only at the end of the stream.
            while (read < chunkSize) {
                int n = fileStream.read(buf, read, chunkSize - read);
                if (n == -1)
                    break;
                read += n;
            }

            // The stream ended before size bytes, so the transfer fails.
            if (read == 0)
                throw new IOException("File ended at offset " + sent + " of " + size);

            sent += read;
            // Only the chunk that brings sent exactly to size uses the final opcode and body-end
            // header.
            boolean isLast = (sent == size);

            ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();

            byte[] payload = new byte[read];
            System.arraycopy(buf, 0, payload, 0, read);
            writeHeader(bodyBuffer, isLast ? HI_BODY_END : HI_BODY, payload);

            ByteArrayOutputStream pktStream = new ByteArrayOutputStream();
            pktStream.write(isLast ? OP_PUT_FINAL : OP_PUT);
            // These two length bytes are placeholders, filled in once the packet's full size is
            // known.
            pktStream.write(0);
            pktStream.write(0);

            // The name and length headers go only in the first packet. The length is written as
            // the size's four low bytes in big-endian order.
            if (first) {
                writeHeader(pktStream, HI_NAME, nameHeader);
                pktStream.write(HI_LENGTH);
                pktStream.write((byte) (size >> 24));
                pktStream.write((byte) (size >> 16));
                pktStream.write((byte) (size >> 8));
                pktStream.write((byte) size);
                first = false;
            }

            pktStream.write(bodyBuffer.toByteArray());

            byte[] pktData = pktStream.toByteArray();
            int len = pktData.length;
            // Patches in the real total. For the 152-byte last chunk, that is 152 + 3 body-header
            // bytes + 3 packet-header bytes = 158.
            pktData[1] = (byte) (len >> 8);
            pktData[2] = (byte) len;

            out.write(pktData);
            out.flush();

            ObexPacket resp = readPacket(in);
            // Every non-final PUT must get the continue reply and the final one the OK reply.
            // Anything else aborts, reporting the offset where that chunk started.
            int expected = isLast ? RESP_OK : RESP_CONTINUE;
            if (resp.code != expected) {
                throw new IOException("PUT failed at offset " + (sent - read) + ". Got 0x" + Integer.toHexString(resp.code));
            }
        }
    }

    /**
     * Writes the id, a two-byte length counting the 3 header bytes plus the value, then the value.
     * write(int) keeps only the low 8 bits, so hdrLen >> 8 gives the high byte.
     */
    private void writeHeader(ByteArrayOutputStream out, int id, byte[] value) {
        out.write(id);
        int hdrLen = value.length + 3;
        out.write(hdrLen >> 8);
        out.write(hdrLen);
        try {
            out.write(value);
        } catch (IOException ignored) {
        }
    }

    /**
     * Holds the reply code and the whole raw packet, header included, so its fields start at index
     * 3 of data.
     */
    public static class ObexPacket {
        int code;
        byte[] data;

        public ObexPacket(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }
}
