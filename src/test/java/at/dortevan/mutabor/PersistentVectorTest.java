/*
 * Tests PersistentVector. Updates return new vectors. Vectors built from a list or grown element
 * by element agree on contents, equality and the java.util.List hash code. withoutLast just past
 * power-of-two sizes matches a directly built vector and still serializes. Ordering goes by size
 * first or lexicographically, with an optional element comparator. Null elements and removal from
 * an empty vector are refused.
 */
package at.dortevan.mutabor;

import static at.dortevan.mutabor.serialization.SerializerTest.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import at.dortevan.mutabor.serialization.typeManagers.Int32TypeManager;
import at.dortevan.mutabor.serialization.typeManagers.ListTypeManager;

public class PersistentVectorTest {
	/**
	 * Element i equals i, so get(i) can be checked against its own index.
	 */
	private static List<Integer> range(int size) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < size; i++)
			result.add(i);
		return result;
	}

	@Test
	public void updatesLeaveTheOriginalUnchanged() {
		PersistentVector<Integer> vector = new PersistentVector<Integer>().plus(1).plusAll(Arrays.asList(2, 3, 4));
		PersistentVector<Integer> changed = vector.with(1, 20);
		assertEquals(Arrays.asList(1, 2, 3, 4), vector);
		assertEquals(Arrays.asList(1, 20, 3, 4), changed);
		assertEquals(Arrays.asList(1, 20, 3), changed.withoutLast());
		assertEquals(1, (int) changed.getFirst());
		assertEquals(4, (int) changed.getLast());
	}

	@Test
	public void largeVectorsGetIterateAndEqualWhateverTheirBuild() {
		List<Integer> list = range(3000);
		PersistentVector<Integer> built = new PersistentVector<>(list);
		PersistentVector<Integer> grown = PersistentVector.empty();
		for (Integer value : list)
			grown = grown.plus(value);
		assertEquals(list, new ArrayList<>(built));
		assertEquals(built, grown);
		assertEquals(built.hashCode(), grown.hashCode());
		// A vector's hash code must equal an ArrayList's for the same elements, as the List
		// contract requires for equal lists.
		assertEquals(list.hashCode(), built.hashCode());
		for (int i = 0; i < list.size(); i++)
			assertEquals(i, (int) grown.get(i));
		// with returns a changed copy, and reading that copy at 2500 gives the new value.
		assertEquals(-1, (int) built.with(2500, -1).get(2500));
	}

	@Test
	public void withoutLastGivesTheShapeOfTheDirectlyBuiltVector() throws Exception {
		// 33 and 1025 are one more than 32 and 1024, so withoutLast lands exactly on those sizes.
		for (int size : new int[] { 33, 1025 }) {
			PersistentVector<Integer> shortened = new PersistentVector<>(range(size)).withoutLast();
			PersistentVector<Integer> direct = new PersistentVector<>(range(size - 1));
			assertEquals(direct, shortened);
			assertEquals(direct.hashCode(), shortened.hashCode());
			ListTypeManager<Integer> manager = ListTypeManager.create(Int32TypeManager.instance);
			// The shortened vector must also survive a write and read through a list type manager.
			byte[] data = written(out -> manager.writeToStream(shortened, out));
			assertTrue(manager.equal(shortened, manager.createFromStream(new ByteArrayInputStream(data))));
		}
	}

	@Test
	public void compareBySizeFirstAndLexicographically() {
		PersistentVector<Integer> nine = new PersistentVector<>(9);
		PersistentVector<Integer> oneOne = new PersistentVector<>(1, 1);
		PersistentVector<Integer> one = new PersistentVector<>(1);
		// compare looks at size first: [9] has one element against two, so it sorts before [1, 1].
		assertTrue(PersistentVector.compare(nine, oneOne) < 0);
		// Lexicographically the first elements decide, and 9 > 1.
		assertTrue(PersistentVector.compareLexicographically(nine, oneOne) > 0);
		// [1] is a prefix of [1, 1], so the shorter one comes first.
		assertTrue(PersistentVector.compareLexicographically(one, oneOne) < 0);
		assertEquals(0, PersistentVector.compare(oneOne, new PersistentVector<>(1, 1)));
		Comparator<Integer> reversed = Comparator.reverseOrder();
		// With a reversed element order compare still goes by size, so [9] stays first.
		assertTrue(PersistentVector.compare(nine, oneOne, reversed) < 0);
		// Reversed, 9 comes before 1, so [9] now sorts first lexicographically.
		assertTrue(PersistentVector.compareLexicographically(nine, oneOne, reversed) < 0);
		// Even with reversed elements, a prefix still sorts before its longer extension.
		assertTrue(PersistentVector.compareLexicographically(oneOne, one, reversed) > 0);
	}

	@Test
	public void nullsAndEmptyRemovalAreRefused() {
		try {
			// A null is refused with NullPointerException whether it is added singly or comes in a
			// source list.
			new PersistentVector<Integer>().plus(null);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			new PersistentVector<>(Arrays.asList(1, null));
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			PersistentVector.empty().withoutLast();
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}
}
