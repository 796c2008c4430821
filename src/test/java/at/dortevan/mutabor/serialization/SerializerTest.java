/*
 * Pins down the Serializer byte formats: big-endian fixed-width integers with signed and unsigned
 * readers, compressed variable-length integers, sizes, type and subtype ids, booleans,
 * length-prefixed UTF-8 strings, floats and doubles. Truncated or malformed input must fail with
 * the exact exception class expected. Small helpers turn int literals into bytes, capture what a
 * writer produced and check the failure class. Strings are also round-tripped from several threads
 * at once.
 */
package at.dortevan.mutabor.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SerializerTest {
	/**
	 * Public so that other test classes can capture written bytes through written.
	 */
	public interface Writer {
		void write(OutputStream out) throws IOException;
	}

	interface Reader {
		void read(InputStream in) throws IOException;
	}

	/**
	 * Each int keeps only its low 8 bits, so 0xFF becomes (byte) -1; tests can therefore write
	 * bytes as unsigned literals.
	 */
	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	public static byte[] written(Writer writer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.write(out);
		return out.toByteArray();
	}

	static InputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	/**
	 * The class is compared exactly, so a subclass such as EOFException would not pass for
	 * IOException. fail throws an AssertionError, which this catch of Exception does not swallow.
	 */
	static void assertRefused(Class<? extends Exception> expected, byte[] data, Reader reader) {
		try {
			reader.read(in(data));
			fail("no " + expected.getSimpleName());
		} catch (Exception exc) {
			assertEquals(expected, exc.getClass());
		}
	}

	@Test
	public void fixedWidthIntegersAreBigEndianAndKeepTheirSign() throws IOException {
		// 0x01020304 is written most significant byte first: 1, 2, 3, 4.
		assertArrayEquals(bytes(1, 2, 3, 4), written(out -> Serializer.writeInt32(0x01020304, out)));
		// The same bit patterns read differently: 0x80 is -128 when signed, and 0xFF is 255 when
		// unsigned.
		assertEquals(-128, Serializer.readInt8(in(bytes(0x80))));
		assertEquals(255, Serializer.readUint8(in(bytes(0xFF))));
		assertEquals(-2, Serializer.readInt16(in(bytes(0xFF, 0xFE))));
		assertEquals(65535, Serializer.readUint16(in(bytes(0xFF, 0xFF))));
		assertEquals(Integer.MIN_VALUE, Serializer.readInt32(in(written(out -> Serializer.writeInt32(Integer.MIN_VALUE, out)))));
		// readUint32 returns a long, so all bits set reads back as 4294967295.
		assertEquals(0xFFFFFFFFL, Serializer.readUint32(in(bytes(0xFF, 0xFF, 0xFF, 0xFF))));
		assertEquals(Long.MIN_VALUE, Serializer.readInt64(in(written(out -> Serializer.writeInt64(Long.MIN_VALUE, out)))));
		// Uint64 has no wider Java type, so -1L stands for all 64 bits set and must come back
		// unchanged.
		assertEquals(-1L, Serializer.readUint64(in(written(out -> Serializer.writeUint64(-1L, out)))));
	}

	@Test
	public void compressedIntegersRoundTrip() throws IOException {
		// In the signed form, as these four cases show, the first byte carries a continuation bit,
		// a sign bit and six value bits, so 63 fits in one byte but 64 needs two. Negatives are
		// written as their bitwise complement, so -1 is the sign bit alone (0x40) and -65 is the
		// sign bit followed by 64.
		assertArrayEquals(bytes(0x3F), written(out -> Serializer.writeCompressedInt64(63, out)));
		assertArrayEquals(bytes(0x80, 0x40), written(out -> Serializer.writeCompressedInt64(64, out)));
		assertArrayEquals(bytes(0x40), written(out -> Serializer.writeCompressedInt64(-1, out)));
		assertArrayEquals(bytes(0xC0, 0x40), written(out -> Serializer.writeCompressedInt64(-65, out)));
		// The unsigned form uses seven value bits per byte: 300 = 2*128 + 44 gives 0x82 then 0x2C.
		assertArrayEquals(bytes(0x82, 0x2C), written(out -> Serializer.writeCompressedUint32(300, out)));
		// Long.MIN_VALUE and Long.MAX_VALUE force the longest encodings.
		for (long value : new long[] { 0, -1, 63, 64, -65, Long.MIN_VALUE, Long.MAX_VALUE }) {
			assertEquals(value, Serializer.readCompressedInt64(in(written(out -> Serializer.writeCompressedInt64(value, out)))));
			assertEquals(value, Serializer.readCompressedUint64(in(written(out -> Serializer.writeCompressedUint64(value, out)))));
		}
		// This is eleven bytes whose leading set bit lies beyond 64 bits, so the reader must
		// refuse it.
		assertRefused(IOException.class, bytes(0x81, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0),
				Serializer::readCompressedInt64);
	}

	@Test
	public void sizesRefuseNegativeAndOversizedValues() throws IOException {
		assertArrayEquals(bytes(0x7F), written(out -> Serializer.writeSize(127, out)));
		// Sizes use seven bits per byte: 128 is 1*128 + 0, so it needs 0x81 0x00.
		assertArrayEquals(bytes(0x81, 0x00), written(out -> Serializer.writeSize(128, out)));
		assertEquals(128, Serializer.readSize(in(bytes(0x81, 0x00))));
		try {
			Serializer.writeSize(-1, new ByteArrayOutputStream());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// These five bytes decode to 4294967295, which is more than any non-negative int.
		assertRefused(IOException.class, bytes(0x8F, 0xFF, 0xFF, 0xFF, 0x7F), Serializer::readSize);
	}

	@Test
	public void typeIdsAndSubtypeIds() throws IOException {
		// Type ids are single bytes; the test fixes List at 0x42, Set at 0x43 and Map at 0x44.
		assertArrayEquals(bytes(0x42), written(out -> Serializer.writeTypeId(TypeId.List, out)));
		assertEquals(TypeId.Map, Serializer.readTypeId(in(bytes(0x44))));
		Serializer.checkTypeId(TypeId.Set, in(bytes(0x43)));
		// checkTypeId reads one id and throws IOException when it differs from the expected one.
		assertRefused(IOException.class, bytes(0x42), in -> Serializer.checkTypeId(TypeId.Set, in));
		// A byte that names no type raises IllegalArgumentException, not IOException.
		assertRefused(IllegalArgumentException.class, bytes(0x7F), Serializer::readTypeId);

		assertArrayEquals(bytes(0x3F), written(out -> Serializer.writeSubtypeId(63, out)));
		// Subtype ids encode like the signed compressed form: 63 takes one byte, 64 takes two.
		assertArrayEquals(bytes(0x80, 0x40), written(out -> Serializer.writeSubtypeId(64, out)));
		assertEquals(64, Serializer.readSubtypeId(in(bytes(0x80, 0x40))));
		assertRefused(IOException.class, bytes(0x80, 0x40), in -> Serializer.checkSubtypeId(63, in));
		// 0x40 alone has the sign bit set, which would mean a negative subtype id, so the reader
		// refuses it.
		assertRefused(IOException.class, bytes(0x40), Serializer::readSubtypeId);
		try {
			Serializer.writeSubtypeId(-1, new ByteArrayOutputStream());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void booleansStringsAndFloatingPoint() throws IOException {
		assertTrue(Serializer.readBoolean(in(bytes(1))));
		assertFalse(Serializer.readBoolean(in(written(out -> Serializer.writeBoolean(false, out)))));
		// Only 0 and 1 are valid booleans.
		assertRefused(IOException.class, bytes(2), Serializer::readBoolean);

		// The length prefix counts bytes, not chars: "é" is one char but two UTF-8 bytes, C3 A9.
		assertArrayEquals(bytes(2, 0xC3, 0xA9), written(out -> Serializer.writeString("é", out)));
		// Mixes two- and three-byte UTF-8 characters with a surrogate pair that encodes as four
		// bytes.
		String text = "Grüße, 日本 \uD83D\uDE00";
		assertEquals(text, Serializer.readString(in(written(out -> Serializer.writeString(text, out)))));

		assertEquals(-1.5f, Serializer.readFloat(in(written(out -> Serializer.writeFloat(-1.5f, out)))), 0f);
		double value = Math.PI;
		assertEquals(value, Serializer.readDouble(in(written(out -> Serializer.writeDouble(value, out)))), 0d);
	}

	@Test
	public void stringsRoundTripFromSeveralThreadsAtOnce() throws Exception {
		List<Callable<Void>> tasks = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			String text = "thread " + t + " Grüße";
			tasks.add(() -> {
				for (int i = 0; i < 20000; i++)
					assertEquals(text, Serializer.readString(in(written(out -> Serializer.writeString(text, out)))));
				return null;
			});
		}
		ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
		try {
			// get rethrows a task's assertion failure wrapped in an ExecutionException, which
			// fails the test.
			for (Future<Void> result : executor.invokeAll(tasks))
				result.get();
		} finally {
			executor.shutdown();
		}
	}

	@Test
	public void endOfStreamInsideAValueIsRefused() {
		// Each input stops inside a value: two of four int bytes, a continuation byte with nothing
		// after it, a size missing its second byte, and a length of 5 followed by only two
		// characters.
		assertRefused(IOException.class, bytes(1, 2), Serializer::readInt32);
		assertRefused(IOException.class, bytes(0x80), Serializer::readCompressedInt32);
		assertRefused(IOException.class, bytes(0x81), Serializer::readSize);
		assertRefused(IOException.class, bytes(5, 'a', 'b'), Serializer::readString);
	}
}
