/*
 * Compares PersistentHashMap with java.util.HashMap. Simple with, without and get calls must leave
 * older versions unchanged. A long mixed run of inserts and removals over keys with hand-picked
 * hash codes must then match the model after every step, and also through iteration, toList,
 * fromMap and a final emptying.
 */
package at.dortevan.mutabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import at.dortevan.mutabor.collections.Pair;

public class PersistentHashMapTest {
	/**
	 * A key with a chosen hash code, so that keys can share any number of hash bits.
	 */
	static final class Key {
		/**
		 * Equality uses only id while hashCode returns hash, so keys sharing a hash still count as
		 * distinct entries.
		 */
		final int id, hash;

		Key(int id, int hash) {
			this.id = id;
			this.hash = hash;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key && ((Key) other).id == id;
		}

		@Override
		public String toString() {
			return "k" + id;
		}
	}

	/**
	 * Equal hashes, hashes that differ only in the top bits, negative hashes and plain ones.
	 */
	static Key[] collidingKeys() {
		Key[] keys = new Key[40];
		for (int i = 0; i < keys.length; i++) {
			// Four hash families: i%4==0 all hash to 7; i%4==1 keeps 7 in the low bits and adds
			// high bits, e.g. i=5 gives 7|0x28000000; i%4==2 is negative, e.g. -2; the rest spread
			// out, e.g. i=3 gives 3000.
			int hash = i % 4 == 0 ? 7 : i % 4 == 1 ? 7 | (i << 27) : i % 4 == 2 ? -i : i * 1000;
			keys[i] = new Key(i, hash);
		}
		return keys;
	}

	@Test
	public void withWithoutGetAndPrint() {
		PersistentHashMap<String, Integer> map = new PersistentHashMap<String, Integer>().with("a", 1).with("b", 2);
		PersistentHashMap<String, Integer> replaced = map.with("a", 3);
		assertEquals(2, replaced.size());
		assertEquals(1, (int) map.get("a"));
		assertEquals(3, (int) replaced.get("a"));
		assertTrue(replaced.containsKey("b"));
		assertNull(replaced.get("z"));
		PersistentHashMap<String, Integer> removed = replaced.without("a");
		assertFalse(removed.containsKey("a"));
		assertEquals("Map [ b -> 2 ]", removed.toString());
		assertEquals(0, removed.without("b").size());
	}

	@Test
	public void collidingKeysFollowAJavaHashMap() {
		Map<Key, Integer> model = new HashMap<>();
		PersistentHashMap<Key, Integer> map = new PersistentHashMap<>();
		Key[] keys = collidingKeys();
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < keys.length; i++) {
				// Because 7 and 40 share no factor, (i*7+round)%40 visits every key once per round
				// in a scrambled order, e.g. 0, 7, 14, … in round 0.
				Key key = keys[(i * 7 + round) % keys.length];
				// Every third step removes, shifted by round; in round 0, i=2 removes key 14
				// before it was ever added, so removing an absent key is covered too.
				if ((i + round) % 3 == 2) {
					model.remove(key);
					map = map.without(key);
				} else {
					model.put(key, i + round);
					map = map.with(key, i + round);
				}
				// HashMap.equals accepts only another Map with the same entries, so this also
				// checks that the persistent map behaves as a Map.
				assertEquals(model, map);
				assertEquals(model.entrySet(), map.entrySet());
			}
		}
		Map<Key, Integer> iterated = new HashMap<>();
		for (Pair<Key, Integer> entry : map)
			iterated.put(entry.getFirst(), entry.getSecond());
		assertEquals(model, iterated);
		assertEquals(model.size(), map.toList().size());
		// Building from the model in one call must give a map equal to the one grown step by step.
		assertEquals(map, PersistentHashMap.fromMap(model));
		// All 40 keys are removed, present or not, which must leave an empty map whose iterator
		// has nothing.
		for (Key key : keys)
			map = map.without(key);
		assertEquals(0, map.size());
		assertFalse(map.iterator().hasNext());
	}
}
