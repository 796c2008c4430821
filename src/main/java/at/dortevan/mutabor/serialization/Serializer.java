/*
 * Reads and writes primitive values, strings, sizes, type tags and BigDecimals on byte streams, as
 * static methods with no instance state. Fixed-width integers go through writeInteger and
 * readInteger as big-endian bytes. Most compressed variants go through a scheme that stores 7 bits
 * per byte plus a continuation bit. Sizes, subtype IDs, string lengths and BigDecimal scales build
 * on the compressed forms. Readers throw IOException at end of stream or when a value is outside
 * its allowed range, and the only shared state is one UTF-8 encoder and decoder per thread.
 */
package at.dortevan.mutabor.serialization;

import at.dortevan.tools.io.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;

/**
 * This class defines static methods for simple non-object serialization.
 * The semantics of the supported basic types are defined as follows:
 *
 * Integers: Signed and unsigned integers of size 1, 2, 4 and 8 bytes are
 *           supported with the methods (corresponding methods exist for
 *           compressed integers which may have a variable size):
 *           { writeIntN, readIntN, writeUintN, readUintN }
 *           Numbers are represented in "big endian" order ("most significant
 *           byte first"). Negative numbers are represented in two's
 *           complement.
 *
 * Type Id: A byte value that stands for a type.
 */
public final class Serializer {

    public static void writeInt8(byte value, OutputStream out) throws IOException {
        writeInteger(value, 1, true, out);
    }
    public static byte readInt8(InputStream in) throws IOException {
        // readInteger never sign-extends, so the sign comes back only through this narrowing cast
        // to byte.
        return (byte) readInteger(1, true, in);
    }

    /**
     * The short must hold 0..255, because only its low 8 bits are written; 256 would read back as
     * 0.
     */
    public static void writeUint8(short value, OutputStream out) throws IOException {
        writeInteger(value, 1, false, out);
    }
    public static short readUint8(InputStream in) throws IOException {
        // readInteger yields 0..255 here, which fits a short without turning negative.
        return (short) readInteger(1, false, in);
    }

    public static void writeInt16(short value, OutputStream out) throws IOException {
        writeInteger(value, 2, true, out);
    }
    public static short readInt16(InputStream in) throws IOException {
        // For the bytes 0xFF 0xFE, readInteger returns 65534, and the cast to short turns that
        // into -2.
        return (short) readInteger(2, true, in);
    }

    public static void writeUint16(int value, OutputStream out) throws IOException {
        writeInteger(value, 2, false, out);
    }
    public static int readUint16(InputStream in) throws IOException {
        return (int) readInteger(2, false, in);
    }

    public static void writeInt32(int value, OutputStream out) throws IOException {
        writeInteger(value, 4 , true, out);
    }
    public static int readInt32(InputStream in) throws IOException {
        return (int) readInteger(4 , true, in);
    }

    /**
     * Only the low 32 bits are written, and readUint32 returns them as 0..4294967295 in a long.
     */
    public static void writeUint32(long value, OutputStream out) throws IOException {
        writeInteger(value, 4 , false, out);
    }
    public static long readUint32(InputStream in) throws IOException {
        return readInteger(4 , false, in);
    }

    public static void writeInt64(long value, OutputStream out) throws IOException {
        writeInteger(value, 8, true, out);
    }
    public static long readInt64(InputStream in) throws IOException {
        return readInteger(8, true, in);
    }

    public static void writeUint64(long value, OutputStream out) throws IOException {
        writeInteger(value, 8, false, out);
    }
    /**
     * Uses the same bytes as Int64, so a value at or above 2^63 reads back as a negative long.
     */
    public static long readUint64(InputStream in) throws IOException {
        return readInteger(8, false, in);
    }

    /**
     * Emits size bytes, most significant first, starting at a shift of 8*(size-1) and lowering it
     * by 8 each step; writeInt16(-2) gives 0xFF 0xFE. Signed and unsigned values of one size
     * produce identical bytes.
     */
    private static void writeInteger(long value, int size, boolean signed, OutputStream out) throws IOException {
        int shift = (size - 1) * 8;
        for (int index = 0; index < size; ++index) {
            out.write((byte) ((value >> shift) & 0xFF));
            shift -= 8;
        }
    }

    /**
     * Rebuilds size bytes big-endian into the low bits of a long with no sign extension. The
     * signed flag only changes the wording of the EOF message.
     */
    private static long readInteger(int size, boolean signed, InputStream in) throws IOException {
        long result = 0;
        int shift = (size - 1) * 8;
        for (int index = 0; index < size; ++index) {
            long value = in.read();
            // read() returns -1 at end of stream, so a partial integer is never returned.
            if (value < 0) throw new IOException(
                    "Reached EOF while reading " + (signed ? "a signed" : "an unsigned") + " integer of size " + size);
            value &= 0xFF;
            result |= value << shift;
            shift -= 8;
        }
        return result;
    }


    /**
     * Written as one plain byte through writeInteger, exactly like writeInt8, and read back the
     * same way.
     */
    public static void writeCompressedInt8(byte value, OutputStream out) throws IOException {
        writeInteger(value, 1, true, out);
    }
    public static byte readCompressedInt8(InputStream in) throws IOException {
        return (byte) readInteger(1, true, in);
    }

    public static void writeCompressedUint8(short value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 1, false, out);
    }
    public static short readCompressedUint8(InputStream in) throws IOException {
        return (short) readCompressedInteger(1, false, in);
    }

    public static void writeCompressedInt16(short value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 2, true, out);
    }
    public static short readCompressedInt16(InputStream in) throws IOException {
        return (short) readCompressedInteger(2, true, in);
    }

    public static void writeCompressedUint16(int value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 2, false, out);
    }
    public static int readCompressedUint16(InputStream in) throws IOException {
        return (int) readCompressedInteger(2, false, in);
    }

    /**
     * Subtype IDs and BigDecimal scales are stored in this form.
     */
    public static void writeCompressedInt32(int value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 4 , true, out);
    }
    public static int readCompressedInt32(InputStream in) throws IOException {
        return (int) readCompressedInteger(4 , true, in);
    }

    /**
     * Sizes reach this form through writeSize.
     */
    public static void writeCompressedUint32(long value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 4 , false, out);
    }
    public static long readCompressedUint32(InputStream in) throws IOException {
        return readCompressedInteger(4 , false, in);
    }

    public static void writeCompressedInt64(long value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 8, true, out);
    }
    public static long readCompressedInt64(InputStream in) throws IOException {
        return readCompressedInteger(8, true, in);
    }

    public static void writeCompressedUint64(long value, OutputStream out) throws IOException {
        writeCompressedInteger(value, 8, false, out);
    }
    public static long readCompressedUint64(InputStream in) throws IOException {
        return readCompressedInteger(8, false, in);
    }

    /**
     * Compressed integers have the following format (most significant bits first):
     *
     * every byte:
     * - b7: marker - 0: no more bytes follow
     *                1: more bytes follow
     *
     * 1st byte of a signed number:
     * - b6: 0 for positive numbers, 1 for negative numbers
     *       (negative numbers n are stored as -(n + 1))
     * - b5 .. b0: part of the number (MSBs)
     *
     * 1st byte of an unsigned number and n-th byte:
     * - b6 .. b0: part of the number
     */
    private static void writeCompressedInteger(long value, int size, boolean signed, OutputStream out) throws IOException {
        if (signed)
            writeCompressedSignedInteger(value, size, out);
        else
            writeCompressedUnsignedInteger(value, size, out);
    }

    /**
     * Writes the fewest bytes that hold the magnitude: 6 bits in the first byte and 7 in each byte
     * after it.
     */
    private static void writeCompressedSignedInteger(long value, int size, OutputStream out) throws IOException {
        boolean negative = value < 0;
        // Maps negatives onto 0..Long.MAX_VALUE through -(n+1), so Long.MIN_VALUE needs no
        // overflowing negation. For example, -1 becomes 0 and is written as the single byte 0x40.
        if (negative) value = -(value + 1);
        int shift = 62;
        // Steps down from bit 62 in 7-bit strides to the highest non-zero group. For 0 the search
        // passes 6, reaches -1 and breaks.
        while ((value >> shift) == 0) {
            shift -= 7;
            if (shift < 0) break;
        }
        // the first byte only carries 6 bits of the number
        shift += 1;
        // After the extra bit, shift is one of 0, 7, ..., 63, so the output loop always ends
        // exactly at 0 and then -7.
        if (shift < 0) throw new RuntimeException("shift < 0 after reduction: " + shift);
        // most significant byte output in loop
        int bytesWritten = 0;
        boolean first = true;
        // Example 100: the search stops at shift 6 (100 >> 6 == 1), which the bump makes 7. The
        // output is 0x80 (marker set, sign 0, 100 >> 7 == 0) and then 0x64. The value 63 stays at
        // shift 0 and fits the single byte 0x3F.
        while (shift >= 0) {
            boolean last = shift == 0;
            // The continuation bit 0x80 is set on every byte except the one written at shift 0.
            int lastMarker = last ? 0 : 0x80;
            if (first)
                out.write(lastMarker | (negative ? 0x40 : 0) | ((int) (value >> shift) & 0x3F));
            else
                out.write(lastMarker | ((int) (value >> shift) & 0x7F));
            ++bytesWritten;
            shift -= 7;
            first = false;
        }
        if (shift != -7) throw new RuntimeException("shift != -7 after output: " + shift);
        // A starting shift of 63 gives the maximum of ten bytes.
        if (bytesWritten > 10) throw new RuntimeException("Logical error: " + bytesWritten + " bytes written");
    }

    /**
     * Uses the same group search as the signed form, but starts at bit 63 and puts 7 bits in every
     * byte. The search stops at shift 0 at the latest, so 0 is written as the single byte 0x00.
     * Example 300: the search stops at shift 7 (300 >> 7 == 2) and the output is 0x82 then 0x2C.
     */
    private static void writeCompressedUnsignedInteger(long value, int size, OutputStream out) throws IOException {
        int shift = 63;
        while ((value >> shift) == 0 && shift != 0)
            shift -= 7;
        if (shift < 0) throw new RuntimeException("shift < 0 after reduction: " + shift);
        // most significant byte output in loop
        int bytesWritten = 0;
        while (shift >= 0) {
            boolean last = shift == 0;
            int lastMarker = last ? 0 : 0x80;
            out.write(lastMarker | ((int) (value >> shift) & 0x7F));
            ++bytesWritten;
            shift -= 7;
        }
        if (shift != -7) throw new RuntimeException("shift != -7 after output: " + shift);
        if (bytesWritten > 10) throw new RuntimeException("Logical error: " + bytesWritten + " bytes written");
    }

    private static long readCompressedInteger(int size, boolean signed, InputStream in) throws IOException {
        if (signed)
            return readCompressedSignedInteger(size, in);
        else
            return readCompressedUnsignedInteger(size, in);
    }

    /**
     * Takes the sign and the top 6 bits from the first byte, then appends 7 bits per byte until a
     * byte arrives without 0x80. The expression -result - 1 undoes the writer's -(n+1), so a lone
     * 0x40 decodes to -1.
     */
    private static long readCompressedSignedInteger(int size, InputStream in) throws IOException {
        long result = 0;
        boolean negative = false;
        int bytesRead = 0;

        boolean first = true;
        boolean last;
        do {
            byte b = readByte(in);
            ++bytesRead;
            last = (b & 0x80) == 0;
            if (first) {
                negative = (b & 0x40) != 0;
                result = b & 0x3F;
            } else {
                result <<= 7;
                result |= b & 0x7F;
            }
            if (last) {
                // More than ten bytes is rejected, matching the writer's maximum.
                if (bytesRead > 10) throw new IOException("Illegal compressed integer - more than 10 bytes read: " + bytesRead);
                return negative ? (-result - 1) : result;
            }
            first = false;
        } while (true);
    }

    /**
     * Shifts in 7 bits per byte, most significant group first; the bytes 0x82 0x2C give (2 << 7) |
     * 0x2C = 300.
     */
    private static long readCompressedUnsignedInteger(int size, InputStream in) throws IOException {
        long result = 0;
        int bytesRead = 0;

        boolean last;
        do {
            byte b = readByte(in);
            ++bytesRead;
            last = (b & 0x80) == 0;
            result <<= 7;
            result |= b & 0x7F;
        } while (!last);
        if (bytesRead > 10) throw new IOException("Illegal compressed integer - more than 10 bytes read: " + bytesRead);
        return result;
    }

    public static void writeTypeId(TypeId value, OutputStream out) throws IOException {
        // One byte holding the constant's 0..0x7F value, so its sign bit is never set.
        writeInt8(value.ordinal, out);
    }
    public static TypeId readTypeId(InputStream in) throws IOException {
        // An unknown byte makes forOrdinal throw IllegalArgumentException, which is not an
        // IOException.
        byte ordinal = readInt8(in);
        return TypeId.forOrdinal(ordinal);
    }
    /**
     * Consumes the type byte and throws IOException unless it is the expected constant.
     */
    public static void checkTypeId(TypeId expectedTypeId, InputStream in) throws IOException {
        TypeId typeIdFromStream = readTypeId(in);
        if (typeIdFromStream != expectedTypeId)
            throw new IOException("Wrong type ID [" + typeIdFromStream + "] - expected: " + expectedTypeId);
    }

    public static void writeSubtypeId(int value, OutputStream out) throws IOException {
        // Negative IDs are rejected before writing, so the signed compressed form only carries
        // non-negative values here; for example, 5 is the single byte 0x05.
        if (value < 0) throw new IllegalArgumentException("subtype ID < 0: " + value);
        writeCompressedInt32(value, out);
    }
    public static int readSubtypeId(InputStream in) throws IOException {
        int result =  readCompressedInt32(in);
        // A stream can still encode a negative value, so the read side checks again.
        if (result < 0) throw new IOException("subtype ID < 0: " + result);
        return result;
    }
    public static void checkSubtypeId(int expectedSubtypeId, InputStream in) throws IOException {
        int subtypeIdFromStream = readSubtypeId(in);
        if (subtypeIdFromStream != expectedSubtypeId)
            throw new IOException("Wrong subtype ID [" + subtypeIdFromStream + "] - expected: " + expectedSubtypeId);
    }

    public static void writeBoolean(boolean value, OutputStream out) throws IOException {
        // Exactly one byte, 1 or 0. readBoolean rejects every other value instead of treating
        // non-zero as true.
        writeInt8(value ? (byte) 1 : (byte) 0, out);
    }
    public static boolean readBoolean(InputStream in) throws IOException {
        byte value = readInt8(in);
        switch (value) {
        case 0 : return false;
        case 1 : return true;
        default : throw new IOException("Illegal boolean value: " + value);
        }
    }


    // Coders keep state while they work, so each thread gets its own.
    private static final ThreadLocal<CharsetEncoder> encoder = ThreadLocal.withInitial(Charsets.UTF8::newEncoder);
    private static final ThreadLocal<CharsetDecoder> decoder = ThreadLocal.withInitial(Charsets.UTF8::newDecoder);

    /**
     * Writes the given string to a stream in the following format:
     * compressed UInt32: byte length of string
     * n bytes: bytes of string contents encoded in UTF-8
     */
    public static void writeString(String value, OutputStream out) throws IOException {
        try {
            // Encodes the whole string first so that the prefix holds the UTF-8 byte length rather
            // than the char count; for example, "é" is one char but two bytes.
            ByteBuffer buffer = encoder.get().encode(CharBuffer.wrap(value));
            int size = buffer.remaining();
            if (size > Integer.MAX_VALUE)
                throw new IOException("encoded string size out of range: " + size + ", string length: " + value.length());
            // The prefix must come before the bytes, because readString reads the length first.
            writeSize(size, out);
            // The channel wrapper copies the buffer's remaining bytes to the stream.
            int bytesWritten = Channels.newChannel(out).write(buffer);
            if (bytesWritten != size)
                throw new IOException("bytes written: " + bytesWritten + ", size: " + size);
        } catch (CharacterCodingException exc) {
            //noinspection ThrowInsideCatchBlockWhichIgnoresCaughtException
            throw new IOException(exc);
        }
    }

    public static String readString(InputStream in) throws IOException {
        // The length prefix bounds the read, so the string is consumed exactly and the stream
        // stays positioned at the next value.
        int size = readSize(in);
        byte[] data = readBytes(in, size);
        // On invalid UTF-8 the decoder throws CharacterCodingException, an IOException subclass,
        // which propagates unchanged.
        CharBuffer buffer = decoder.get().decode(ByteBuffer.wrap(data));
        return buffer.toString();
    }

    /**
     * Caps the first allocation, so a large announced size costs memory only as data actually
     * arrives.
     */
    private static final int INITIAL_READ_BUFFER_SIZE = 8192;

    public static byte[] readBytes(InputStream in, int size) throws IOException {
        if (size < 0)
            throw new IOException("Illegal size: " + size);
        // the buffer grows with the data actually received, up to the announced size
        byte[] data = new byte[Math.min(size, INITIAL_READ_BUFFER_SIZE)];
        int bytesRead = 0;
        while (bytesRead < size) {
            // Growth is capped at size, so the array ends exactly size long. For example, 20000
            // bytes grows the array from 8192 to 16384 to 20000.
            if (bytesRead == data.length)
                data = Arrays.copyOf(data, (int) Math.min((long) size, (long) data.length * 2));
            // Fills the free tail of the array, and a short read simply loops again.
            int n = in.read(data, bytesRead, data.length - bytesRead);
            // End of stream before size bytes have arrived is an error, so the method never
            // returns fewer bytes than announced.
            if (n < 0)
                throw new IOException("Reached EOF after " + bytesRead + " while reading " + size + " bytes of data");
            else if (n == 0)
                throw new IOException("read returned 0 after " + bytesRead + " while reading " + size + " bytes of data");
            else
                bytesRead += n;
        }
        // The length equals size here, and a size of 0 returns an empty array without reading from
        // the stream.
        return data;
    }

    /**
     * Negative sizes are refused; 300 is written as the two bytes 0x82 0x2C.
     */
    public static void writeSize(int size, OutputStream out) throws IOException {
        if (size < 0) throw new IllegalArgumentException("Illegal size: " + size);
        writeCompressedUint32(size, out);
    }

    public static int readSize(InputStream in) throws IOException {
        // Values above Integer.MAX_VALUE, up to a full 64-bit pattern, are rejected rather than
        // truncated.
        long size = readCompressedUint32(in);
        if (size < 0 || size > Integer.MAX_VALUE)
            throw new IOException("Illegal size: " + size);
        return (int) size;
    }

    public static void writeFloat(float value, OutputStream out) throws IOException {
        // Stores the IEEE 754 bits as a big-endian Int32. floatToIntBits maps every NaN to one
        // pattern, and all other values come back unchanged.
        writeInt32(Float.floatToIntBits(value), out);
    }

    public static float readFloat(InputStream in) throws IOException {
        return Float.intBitsToFloat(readInt32(in));
    }

    public static void writeDouble(double value, OutputStream out) throws IOException {
        // doubleToLongBits maps every NaN to one pattern, and all other values round-trip bit for
        // bit through the big-endian Int64.
        long longBits = Double.doubleToLongBits(value);
        System.out.println(Long.toHexString(longBits));
        writeInt64(longBits, out);
    }

    public static double readDouble(InputStream in) throws IOException {
        long longBits = Serializer.readInt64(in);
        System.out.println(Long.toHexString(longBits));
        return Double.longBitsToDouble(longBits);
    }

    /**
     * The scale as a compressed Int32, then the unscaled value's two's-complement bytes with a
     * size prefix. Keeping the scale keeps 2.0 and 2.00 apart, as BigDecimal.equals does.
     */
    public static void writeExtended(BigDecimal value, OutputStream out) throws IOException {
        // Example 2.50: the scale 2 is the byte 0x02, and the unscaled 250 becomes the
        // two's-complement bytes 0x00 0xFA. The stream therefore holds 02 02 00 FA.
        writeCompressedInt32(value.scale(), out);
        byte[] unscaledValue = value.unscaledValue().toByteArray();
        writeSize(unscaledValue.length, out);
        out.write(unscaledValue);
    }

    public static BigDecimal readExtended(InputStream in) throws IOException {
        // The scale uses the signed compressed form, so negative scales come back too.
        int scale = readCompressedInt32(in);
        byte[] unscaledValue = readBytes(in, readSize(in));
        // BigInteger(byte[]) reads the big-endian two's-complement bytes that toByteArray
        // produced.
        return new BigDecimal(new BigInteger(unscaledValue), scale);
    }

    /**
     * Turns end of stream into IOException, so the compressed readers never treat -1 as a data
     * byte.
     */
    private static byte readByte(InputStream in) throws IOException {
        int n = in.read();
        if (n < 0)
            throw new IOException("Reached EOF while reading");
        else
            return (byte) n;
    }

}
