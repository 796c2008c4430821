/*
 * Mirrors the map test for PersistentHashSet. plus, minus and plusAll return new sets and leave
 * older ones untouched, and duplicate elements collapse. A mixed insert and remove run over the
 * colliding keys must match a java.util.HashSet after every step, compared directly and through
 * toList, and must equal a set built in one go.
 */
package at.dortevan.mutabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import at.dortevan.mutabor.PersistentHashMapTest.Key;

public class PersistentHashSetTest {
	@Test
	public void plusMinusAndContainsLeaveTheOriginalUnchanged() {
		// "a" is given twice, yet the set holds only 2 elements.
		PersistentHashSet<String> set = PersistentHashSet.<String>empty().plusAll(Arrays.asList("a", "b", "a"));
		PersistentHashSet<String> smaller = set.minus("a");
		assertEquals(2, set.size());
		assertTrue(set.contains("a"));
		assertFalse(smaller.contains("a"));
		assertEquals(new HashSet<>(Arrays.asList("b")), new HashSet<>(smaller.toList()));
		assertEquals(0, smaller.minus("b").size());
		assertEquals("Set [ ]", PersistentHashSet.empty().toString());
	}

	@Test
	public void collidingElementsFollowAJavaHashSet() {
		Set<Key> model = new HashSet<>();
		PersistentHashSet<Key> set = new PersistentHashSet<>();
		Key[] keys = PersistentHashMapTest.collidingKeys();
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < keys.length; i++) {
				// This is the same permutation as in the map test: each round touches every one of
				// the 40 keys once.
				Key key = keys[(i * 7 + round) % keys.length];
				if ((i + round) % 3 == 2) {
					model.remove(key);
					set = set.minus(key);
				} else {
					model.add(key);
					set = set.plus(key);
				}
				assertEquals(model, set);
				// Turning toList into a HashSet checks that the list holds each element exactly as
				// the model does.
				assertEquals(model, new HashSet<>(set.toList()));
			}
		}
		// A set built in one step from the model's elements must equal the incrementally built
		// one.
		assertEquals(set, new PersistentHashSet<>(new ArrayList<>(model)));
		for (Key key : keys)
			set = set.minus(key);
		assertEquals(0, set.size());
		assertFalse(set.iterator().hasNext());
	}
}
