package at.dortevan.mutabor.serialization;

import at.dortevan.mutabor.Bytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the iteration over multiple {@link Bytes} objects to create packet Bytes
 * and transmission of length-prefixed Bytes packets via a stream in all cases
 * where the contents of the stream is not interpreted in any form.
 *
 * To instantiate a {@link RawConnection}, simply inherit from this class and implement
 * the required methods.
 *
 * <code>
 * public final class MyRawConnection extends RawConnection {
 *     private final OutputStream out;
 *     ... awesome members ...
 *
 *     public MyRawConnection(OutputStream out) {
 *         this.out = out;
 *         ... awesome constructor code ...
 *     }
 *
 *     // gets called by sendPacket and sendPackets
 *     protected <code>@Override</code> void writeSize(int size) throws IOException {
 *         Serializer.writeSize(size, out);
 *     }
 *
 *     // gets called by sendPacket and sendPackets
 *     protected <code>@Override</code> void writeData(Bytes data) throws IOException {
 *         data.writeRawDataToStream(out);
 *     }
 *
 *     public void readDataFromStream(InputStream in) throws IOException {
 *         byte[] buffer = new byte[...?...];
 *         while (cancellationCriterion) {
 *             int numBytesRead = in.read(buffer);
 *             Bytes data = Bytes.fromRawData(buffer, 0, numBytesRead);
 *             handleData(data);
 *         }
 *     }
 * }
 * </code>
 *
 */
public abstract class RawConnection {

    /**
     * Result of decoding one size field: the decoded value and the buffer offset just past the
     * field's last byte.
     */
    private static final class ReadSizeResult {
        final int value;
        final int newOffset;

        ReadSizeResult(int value, int newOffset) {
            this.value = value;
            this.newOffset = newOffset;
        }
    }

    public static interface PacketHandler {
        void handlePacket(Bytes packet) throws IOException;
    }

    /**
     * Bytes received but not yet taken as a complete packet; an incomplete packet stays here until
     * later handleData calls supply the rest.
     */
    private Bytes buffer = Bytes.empty();
    private List<PacketHandler> packetHandlers = new ArrayList<PacketHandler>();

    public void addPacketHandler(PacketHandler handler) {
        packetHandlers.add(handler);
    }

    public boolean removePacketHandler(PacketHandler handler) {
        return packetHandlers.remove(handler);
    }

    public void sendPacket(Bytes data) throws IOException {
        // A frame is a packet count, then the payload byte length, then the payload; here the
        // count is 1.
        writeSize(1);
        writeSize(data.size());
        writeData(data);
    }

    /**
     * Entries go out back to back after one count and one total length, so the receiver sees no
     * boundaries between them. Summing in a long keeps the check exact: two entries of 1.5e9 bytes
     * add up to 3e9, which is rejected before anything is written.
     */
    public void sendPackets(List<Bytes> data) throws IOException {
        long size = 0;
        for (Bytes entry : data) {
            size += entry.size();
        }
        if (size < 0 || size > Integer.MAX_VALUE)
            throw new IOException("Total size of of range: " + size);
        writeSize(data.size());
        writeSize((int) size);
        for (Bytes entry : data) {
            writeData(entry);
        }
    }

    protected abstract void writeSize(int size) throws IOException;
    protected abstract void writeData(Bytes data) throws IOException;

    /**
     * Delivers every complete packet now buffered, in arrival order, to each handler. Exceptions
     * from a handler are printed and dropped, so the other handlers and later packets still run.
     */
    protected void handleData(Bytes data) throws IOException {
        buffer = buffer.append(data);
        while (true) {
            Bytes packet = readPacket();
            if (packet == null) return;
            else {
                for (PacketHandler handler : packetHandlers) {
                    try {
                        handler.handlePacket(packet);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null and leaves the buffer untouched while either size field or the payload is still
     * incomplete. On success the buffer is cut to the bytes after the payload, so the next call
     * starts at the next frame.
     */
    private Bytes readPacket() throws IOException {
        int size = buffer.size();
        ReadSizeResult numPackets = readSize(0);
        if (numPackets == null) return null;
        ReadSizeResult payloadSize = readSize(numPackets.newOffset);
        if (payloadSize == null) return null;
        if ((long) payloadSize.newOffset + payloadSize.value > size) return null;
        Bytes result = buffer.getPartition(payloadSize.newOffset, payloadSize.value);
        buffer = buffer.getPartition(payloadSize.newOffset + payloadSize.value);
        return result;
    }

    /**
     * Decodes the writeSize form: 7 bits per byte, most significant group first, bit 7 set on
     * every byte but the last. For example, 0x81 0x00 gives 128. Returns null if the buffer ends
     * inside the field. Any int fits in 5 bytes, so a sixth byte throws.
     */
    ReadSizeResult readSize(int offset) throws IOException {
        int size = buffer.size();
        int index = offset;
        int numBytes = 0;
        long result = 0;
        byte b;
        do {
            if (index == size) return null;
            ++numBytes;
            if (numBytes > 5)
                throw new IOException("Illegal size in buffer at index " + index + " - partition: " + buffer.getPartition(offset, numBytes));
            b = buffer.get(index++);
            result <<= 7;
            result |= b & 0x7F;
        } while ((b & 0x80) != 0);
        // Five 7-bit groups can hold up to 35 bits, so values above Integer.MAX_VALUE can still
        // reach this point.
        if (result < 0 || result > Integer.MAX_VALUE)
            throw new IOException("Size of out of range: " + result);
        return new ReadSizeResult((int) result, index);
    }

}
