/*
 * Frames payloads for one channel and writes them to an output stream. Each packet is a 16-byte
 * header of channel id, total length and sequence number, followed by the data. Writes from all
 * writers are serialized on the Transport singleton, so packets do not interleave.
 */
package transport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketWriter {

    // channel id, total length and sequence number precede the payload
    private static final int HEADER_LENGTH = 16;

    private static final int MAX_CAPACITY = 262144;

    public final int channelId;
    public final OutputStream output;
    public int sequence = 0;


    public PacketWriter(int channelId, OutputStream output) {
        this.channelId = channelId;
        this.output = output;
    }

    public final void send(byte[] data) throws IOException {
        Transport transport = Transport.getInstance();
        byte[] pack = new byte[HEADER_LENGTH + data.length];
        // ByteBuffer starts big-endian, so the fields are big-endian. The sequence increments
        // here, before the size check, so a rejected packet still uses up a number.
        byte[] header = ByteBuffer.allocate(HEADER_LENGTH)
                .putInt(this.channelId)
                .putInt(HEADER_LENGTH + data.length)
                .putLong(this.sequence ++)
                .order(ByteOrder.BIG_ENDIAN)
                .array();
        System.arraycopy(header, 0, pack, 0, header.length);
        System.arraycopy(data, 0, pack, header.length, data.length);

        OutputStream os = output;
        synchronized (transport) {
            int length = data.length + HEADER_LENGTH;
            // The largest payload is 262128 bytes; a 100-byte payload gives a 116-byte packet.
            if (length > MAX_CAPACITY) {
                throw new IOException("Data length exceeds the maximum allowed length");
            }
            os.write(pack);
            os.flush();
        }
    }
}
