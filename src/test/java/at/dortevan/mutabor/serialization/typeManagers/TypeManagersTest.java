/*
 * Round-trips values through every scalar type manager, the arbitrary-precision decimal manager,
 * enum and struct managers built from caller lambdas, and nested list, set and map managers. Each
 * round trip checks equality, hash codes and that the reader consumed exactly the written bytes.
 * It also checks that a list fails to read with the wrong element manager or as a set, and that a
 * set with a repeated element or a map with a repeated key fails with IOException.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static at.dortevan.mutabor.serialization.SerializerTest.written;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.junit.Test;

import at.dortevan.mutabor.Bytes;
import at.dortevan.mutabor.PersistentHashMap;
import at.dortevan.mutabor.PersistentHashSet;
import at.dortevan.mutabor.PersistentVector;
import at.dortevan.mutabor.Struct;
import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

public class TypeManagersTest {
	enum Color {
		Red, Green, Blue
	}

	/**
	 * Point writes its own coordinates, x then y; the struct manager below must read them back in
	 * that order.
	 */
	static final class Point extends Struct {
		final int x, y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void writeToStream(OutputStream out) throws IOException {
			Serializer.writeInt32(x, out);
			Serializer.writeInt32(y, out);
		}

		@Override
		public int hashCode() {
			// For example, (1, -2) hashes to 31 - 2 = 29.
			return 31 * x + y;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Point && ((Point) other).x == x && ((Point) other).y == y;
		}
	}

	/**
	 * Writes and reads back the value, checks that the manager finds it equal and that the reader
	 * took exactly the bytes written.
	 */
	static <T> T roundTrip(TypeManager<T> manager, T value) throws IOException {
		InputStream in = new ByteArrayInputStream(written(out -> manager.writeToStream(value, out)));
		T result = manager.createFromStream(in);
		assertTrue(value + " came back as " + result, manager.equal(value, result));
		// The managers supply their own hashCode, so values they find equal must hash alike.
		assertEquals(manager.hashCode(value), manager.hashCode(result));
		// -1 means end of stream, so the reader left no written byte unread.
		assertEquals(-1, in.read());
		return result;
	}

	static void assertRefused(TypeManager<?> manager, byte[] data) {
		try {
			manager.createFromStream(new ByteArrayInputStream(data));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void scalarManagersRoundTrip() throws IOException {
		roundTrip(BooleanTypeManager.instance, true);
		roundTrip(Int8TypeManager.instance, (byte) -128);
		// Each unsigned type is held in the next wider Java type so its maximum fits: 255 in a
		// short, 65535 in an int, 0xFFFFFFFF in a long. Uint64 stays in a long, with -1 meaning
		// all bits set.
		roundTrip(Uint8TypeManager.instance, (short) 255);
		roundTrip(Int16TypeManager.instance, Short.MIN_VALUE);
		roundTrip(Uint16TypeManager.instance, 65535);
		roundTrip(Int32TypeManager.instance, Integer.MIN_VALUE);
		roundTrip(Uint32TypeManager.instance, 0xFFFFFFFFL);
		roundTrip(Int64TypeManager.instance, Long.MIN_VALUE);
		roundTrip(Uint64TypeManager.instance, -1L);
		roundTrip(FloatTypeManager.instance, 2.5f);
		roundTrip(DoubleTypeManager.instance, -0.1);
		roundTrip(StringTypeManager.instance, "Grüße");
		roundTrip(BytesTypeManager.instance, new Bytes(new byte[] { 0, (byte) 0xFF }));
	}

	@Test
	public void extendedValuesKeepTheirScale() throws IOException {
		roundTrip(ExtendedTypeManager.instance, new BigDecimal("-123456789012345678901234567890.123456789"));
		// "2.0" has scale 1, and BigDecimal.equals compares scale too, so the read-back value must
		// keep that scale.
		BigDecimal two = roundTrip(ExtendedTypeManager.instance, new BigDecimal("2.0"));
		assertEquals(new BigDecimal("2.0"), two);
		// "2.00" has scale 2, and the manager's equal tells it apart from "2.0".
		assertFalse(ExtendedTypeManager.instance.equal(new BigDecimal("2.00"), two));
	}

	@Test
	public void enumAndStructRoundTripThroughTheCallersCode() throws IOException {
		// The ordinal is written as a subtype id and read back by indexing values(); Blue has
		// ordinal 2.
		EnumTypeManager<Color> colors = new EnumTypeManager<>(
				(value, out) -> Serializer.writeSubtypeId(value.ordinal(), out),
				in -> Color.values()[Serializer.readSubtypeId(in)]);
		assertEquals(Color.Blue, roundTrip(colors, Color.Blue));

		StructTypeManager<Point> points = new StructTypeManager<>(
				in -> new Point(Serializer.readInt32(in), Serializer.readInt32(in)));
		roundTrip(ListTypeManager.create(points), new PersistentVector<>(new Point(1, -2), new Point(3, 4)));
	}

	@Test
	public void nestedCollectionsRoundTrip() throws IOException {
		MapTypeManager<String, PersistentVector<Integer>> maps =
				MapTypeManager.create(StringTypeManager.instance, ListTypeManager.create(Int32TypeManager.instance));
		roundTrip(maps, new PersistentHashMap<String, PersistentVector<Integer>>()
				.with("a", new PersistentVector<>(1, 2, 3))
				.with("b", PersistentVector.empty()));
		roundTrip(SetTypeManager.create(StringTypeManager.instance), new PersistentHashSet<String>().plus("x").plus("y"));
	}

	@Test
	public void wrongTypeIdsAndRepeatedElementsAreRefused() throws IOException {
		ListTypeManager<Integer> ints = ListTypeManager.create(Int32TypeManager.instance);
		byte[] intList = written(out -> ints.writeToStream(new PersistentVector<>(1), out));
		// The list's header records int32, so an int64 list manager and a set manager must both
		// refuse these bytes.
		assertRefused(ListTypeManager.create(Int64TypeManager.instance), intList);
		assertRefused(SetTypeManager.create(Int32TypeManager.instance), intList);

		// The bytes are assembled by hand so that "a" appears twice in a set declared to have 2
		// elements.
		assertRefused(SetTypeManager.create(StringTypeManager.instance), written(out -> {
			Serializer.writeTypeId(TypeId.Set, out);
			Serializer.writeTypeId(TypeId.String, out);
			Serializer.writeSize(2, out);
			Serializer.writeString("a", out);
			Serializer.writeString("a", out);
		}));
		// The key "a" appears twice, with different values.
		assertRefused(MapTypeManager.create(StringTypeManager.instance, BooleanTypeManager.instance), written(out -> {
			Serializer.writeTypeId(TypeId.Map, out);
			Serializer.writeTypeId(TypeId.String, out);
			Serializer.writeTypeId(TypeId.Boolean, out);
			Serializer.writeSize(2, out);
			Serializer.writeString("a", out);
			Serializer.writeBoolean(true, out);
			Serializer.writeString("a", out);
			Serializer.writeBoolean(false, out);
		}));
		// equal compares elements, so [1] and [2] differ.
		assertFalse(ints.equal(new PersistentVector<>(1), new PersistentVector<>(2)));
	}
}
