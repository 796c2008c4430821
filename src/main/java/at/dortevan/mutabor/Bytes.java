/*
 * Holds a byte array that never changes after construction. The public constructors copy their
 * input, while the private constructor can keep a freshly built array as it is. Serialization
 * writes a size prefix through Serializer and then the raw bytes. append and getPartition return
 * an existing instance when nothing needs copying.
 */
package at.dortevan.mutabor;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.tools.io.StringTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * an immutable array of bytes
 */
public final class Bytes {
	private static final Bytes EmptyInstance = new Bytes(new byte[]{}, true);

	public static Bytes empty() {
		return EmptyInstance;
	}

	private final byte[] data;

	public Bytes(byte[] data) {
		// Cloning means later writes to the caller's array cannot change this instance.
		this.data = data.clone();
	}

	public Bytes(byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	/**
	 * In this class, takeOwnership is true only for arrays built right before the call, which
	 * nothing else references.
	 */
	private Bytes(byte[] data, boolean takeOwnership) {
		if (takeOwnership) {
			this.data = data;
		} else {
			this.data = data.clone();
		}
	}

	@Override
	public String toString() {
		// The buffer is sized for three characters per byte plus the brackets.
		StringBuilder sb = new StringBuilder(3 * data.length + 3);
		sb.append('[');
		for (byte b : data) {
			sb.append(' ');
			sb.append(StringTools.hexByte(b));
		}
		sb.append(" ]");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the byte content, which matches equals.
		result = prime * result + Arrays.hashCode(data);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Bytes other = (Bytes) obj;
		if (!Arrays.equals(data, other.data))
			return false;
		return true;
	}

	public static Bytes createFromStream(InputStream in) throws IOException {
		int size = Serializer.readSize(in);
		byte[] data = Serializer.readBytes(in, size);
		// The array was read straight from the stream, so this instance can own it without
		// copying.
		return new Bytes(data, true);
	}

	public void writeToStream(OutputStream out) throws IOException {
		// The size prefix here is what createFromStream reads back.
		Serializer.writeSize(data.length, out);
		out.write(data);
	}

	public int size() {
		return data.length;
	}

	/**
	 * @param index offset
	 * @return byte at index
	 */
	public byte get(int index) {
		return data[index];
	}

	/**
	 * returns a copy of the data
	 *
	 * @return the data bits
	 * @see #size()
	 */
	public byte[] getDataCopy() {
		// simple but pessimistic implementation - always copies
		return data.clone();
	}

	public Bytes append(final Bytes other) {
		// Returning an existing instance is fine because neither operand can change.
		if (other.size() == 0) {
			return this;
		}

		if (data.length == 0) {
			return other;
		}

		// The sum is taken as a long so that two large lengths cannot wrap to a negative value
		// before the check.
		long newSize = (long) data.length + (long) other.data.length;

		if (newSize > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Resulting size out of range: " + newSize + " for instance of size " + size() + " and argument of size " + other.size());
		}

		byte[] newData = new byte[(int) newSize];

		System.arraycopy(data, 0, newData, 0, data.length);
		System.arraycopy(other.data, 0, newData, data.length, other.data.length);

		return new Bytes(newData, true);
	}

	public Bytes getPartition(int offset, int length) {
		// If the whole range is requested, this instance is returned; bad offsets or lengths fail
		// in array allocation or System.arraycopy.
		if (offset == 0 && length == data.length) {
			return this;
		}

		byte[] newData = new byte[length];
		System.arraycopy(data, offset, newData, 0, length);
		return new Bytes(newData, true);
	}

	public Bytes getPartition(int offset) {
		if (offset == 0) {
			return this;
		}

		// Example: with size 10 and offset 4, this copies the 6 bytes from index 4 to the end.
		int size = data.length - offset;
		byte[] newData = new byte[size];
		System.arraycopy(data, offset, newData, 0, size);
		return new Bytes(newData, true);
	}

	public ByteArrayInputStream getInputStream() {
		// The stream reads the internal array directly, without a copy.
		return new ByteArrayInputStream(data);
	}

	public ByteArrayInputStream getInputStream(int offset, int length) {
		// Example: offset 8 and length 4 on 10 bytes gives 12 > 10, so the range is rejected.
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new IllegalArgumentException("offset " + offset + " & size " + length + " out of range for Bytes instance of size " + size());
		}

		return new ByteArrayInputStream(data, offset, length);
	}

	/**
	 * Create a new immutable byte array from a byte output stream.
	 *
	 * @param out the ByteArrayOutputStream
	 * @return the new Bytes instance
	 */
	public static Bytes fromOutputStream(ByteArrayOutputStream out) {
		// toByteArray returns a new array, so no extra clone is needed.
		return new Bytes(out.toByteArray(), true);
	}

	public void writeRawDataToStream(OutputStream out) throws IOException {
		// Unlike writeToStream, this writes no size prefix.
		out.write(data);
	}
}
