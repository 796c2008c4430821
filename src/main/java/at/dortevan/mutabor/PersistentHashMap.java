package at.dortevan.mutabor;

import at.dortevan.mutabor.collections.Pair;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Immutable and persistent (because functional)
 * HashMap implementation
 */
public class PersistentHashMap<K, V> extends AbstractMap<K, V> implements Iterable<Pair<K, V>> {
	/**
	 * how many bits of the hash code to use up per tree level:
	 * 5 means 32 children; that makes a clean mask
	 */
	private final static int SHIFT_PER_LEVEL = 5;
	private final static int MAX_NODE_CHILDREN = 1 << SHIFT_PER_LEVEL;

	private final static int HASH_BITS = 32;

	/**
	 * Rounds up, giving 7 tree levels at shifts 0, 5, ..., 30; the last level uses only the top 2
	 * hash bits.
	 */
	private final static int MAX_DEPTH = (HASH_BITS + SHIFT_PER_LEVEL - 1) / SHIFT_PER_LEVEL;

	/**
	 * Child array length for a tree node at this shift: 32 while at least 5 hash bits remain,
	 * otherwise 2 to the power of the remaining bits, e.g. shift 30 gives 4.
	 */
	private static int sizeForShift(final int shift) {
		long result = 1L << (HASH_BITS - shift);
		if (result <= 0) {
			throw new IllegalArgumentException("shift [" + shift + "] too big for " + HASH_BITS + " hash bits");
		}
		if (result < MAX_NODE_CHILDREN) {
			return (int) result;
		} else {
			return MAX_NODE_CHILDREN;
		}
	}

	/**
	 * E.g. shift 0 gives 0x1F, and shift 30 gives 0x3.
	 */
	private static int maskForShift(final int shift) {
		// mask for the next SHIFT_PER_LEVEL hash bits above shift,
		// or fewer if not that many bits remain
		int numBits = Math.min(SHIFT_PER_LEVEL, HASH_BITS - shift);
		int result = 0;

		for (int i = 0; i < numBits; ++i) {
			result <<= 1;
			result |= 1;
		}

		return result;
	}

	// common and small code parts of get/with/without etc in Nodes

	private abstract class Node {
		/**
		 * shift is the number of low hash bits already used by the levels above; size counts all
		 * entries in this subtree.
		 */
		final int shift;
		final int size;

		Node(int shift, int size) {
			this.shift = shift;
			this.size = size;
		}

		abstract Pair<K, V> get(K key, int hash);
		abstract Pair<K, V> get(K key);
		abstract Node with(Pair<K, V> entry, int hash);
		abstract Node without(K key, int hash);
		abstract void foreach(Consumer<Pair<K,V>> f);
	}

	/**
	 * Interior node: each child holds the entries whose hash bits at this shift select its index.
	 */
	private final class TreeNode extends Node {
		final Node[] nodes;
		final int mask;

		private TreeNode(int shift, int size, Node[] nodes) {
			super(shift, size);
			this.mask = maskForShift(shift);
			this.nodes = nodes;
			check();
		}

		void check() {
			if (shift >= HASH_BITS) {
				throw new RuntimeException("Logical error in " + getClass());
			}
		}

		Pair<K, V> get(K key, int hash) {
			// The mask drops the sign bits that >> copies in, so negative hashes still give an
			// index inside nodes.
			int idx = (hash >> shift) & mask;

			if (nodes[idx] != null) {
				return nodes[idx].get(key, hash);
			} else {
				return null;
			}
		}

		Pair<K, V> get(K key) {
			return get(key, key.hashCode());
		}

		TreeNode with(Pair<K, V> entry, int hash) {
			// find the right child...
			int idx = (hash >> shift) & mask;
			Node subnode = nodes[idx];

			Node[] newChildren;
			int newSize;

			if (subnode != null) {
				// ...and update here, from the bottom up
				Node newSubnode = subnode.with(entry, hash);

				if (newSubnode == subnode) {
					// that's a no-op
					return this;
				}

				// clone and adjust size by the subnode's size change
				newChildren = nodes.clone();
				newChildren[idx] = newSubnode;
				// The difference is +1 for a new key and 0 when an existing key's entry is
				// replaced.
				newSize = size + (newSubnode.size - subnode.size);
			} else {
				// clone and size+1
				newChildren = nodes.clone();
				newChildren[idx] = new EntryNode(shift + SHIFT_PER_LEVEL, entry, hash);
				newSize = size + 1;
			}

			return new TreeNode(shift, newSize, newChildren);
		}

		Node without(K key, int hash) {
			// find the right child...
			int idx = (hash >> shift) & mask;
			Node subnode = nodes[idx];

			if (subnode != null) {
				// ...and update here, from the bottom up
				Node newSubnode = subnode.without(key, hash);

				if (newSubnode == subnode) {
					// no-op: the subnode didn't have this key
					return this;
				}

				Node[] newChildren;
				int newSize;

				if (newSubnode == null) {
					// The removed entry was the only one here, so this whole node disappears and
					// the parent drops it in turn.
					if (size == 1) {
						// when removing the last entry of size-1-node,
						// empty this node, too
						return null;
					}

					// A child may only vanish if it held exactly one entry, otherwise the sizes no
					// longer add up.
					if (subnode.size != 1) {
						throw new RuntimeException("Logical error: subnode of size " + subnode.size + " returned null on without");
					}

					// clone and size-1
					newChildren = nodes.clone();
					newChildren[idx] = null;
					newSize = size - 1;
				} else {
					// clone and adjust size by the subnode's size change
					newChildren = nodes.clone();
					newChildren[idx] = newSubnode;
					newSize = size + (newSubnode.size - subnode.size);
				}

				return new TreeNode(shift, newSize, newChildren);
			} else {
				// the subnode didn't have this key
				return this;
			}
		}

		void foreach(Consumer<Pair<K,V>> f) {
			for(int idx=0; idx < nodes.length; ++idx) {
				Node childNode  = nodes[idx];
				if (childNode != null) {
					childNode.foreach(f);
				}
			}
		}
	}

	private final class EntryNode extends Node {
		final Pair<K, V> entry;
		final int hash;

		EntryNode(int shift, Pair<K, V> entry, int hash) {
			super(shift, 1);
			this.entry = entry;
			this.hash = hash;
		}

		/**
		 * Equality of keys decides, not the hash; a null key throws NullPointerException here.
		 */
		Pair<K, V> get(K key, int hash) {
			return get(key);
		}

		Pair<K, V> get(K key) {
			if (key.equals(entry.getFirst())) {
				return entry;
			} else {
				return null;
			}
		}

		Node with(Pair<K, V> newEntry, int hash) {
			// The cheap hash comparison runs before equals.
			if (hash == this.hash && newEntry.getFirst().equals(entry.getFirst())) {
				// updating our own entry
				return new EntryNode(shift, newEntry, hash);
			}

			// A different key reached this slot, so both entries are spread one level deeper using
			// the next hash bits. Once all 32 bits are used, keys with equal hashes can only share
			// a MultiNode.
			if (shift < HASH_BITS) {
				// construct a tree node
				return createTreeNode(shift, entry, this.hash, newEntry, hash);
			} else {
				// tree nodes can't go any further; construct a multi node
				// (i.e. no index)
				return new MultiNode(shift, new Pair[]{entry, newEntry});
			}
		}

		Node without(K key, int hash) {
			if (hash == this.hash && key.equals(entry.getFirst())) {
				// remove this node
				return null;
			} else {
				// key wasn't found in us
				return this;
			}
		}

		void foreach(Consumer<Pair<K,V>> f) {
			f.accept(entry);
		}
	}

	/**
	 * The no-index-left case: holds entries whose hash codes agree in all
	 * bits, so no further tree level can separate them.
	 */
	private final class MultiNode extends Node {
		final Pair<K, V>[] data;

		MultiNode(int shift, Pair<K, V>[] data) {
			super(shift, data.length);
			this.data = data;
		}

		Pair<K, V> get(K key, int hash) {
			return get(key);
		}

		Pair<K, V> get(K key) {
			for (Pair<K, V> entry : data) {
				if (key.equals(entry.getFirst())) {
					return entry;
				}
			}

			return null;
		}

		Node with(Pair<K, V> newEntry, int hash) {
			int size = data.length;

			for (int idx = 0; idx < size; ++idx) {
				Pair<K, V> entry = data[idx];

				// Replaces the entry in place, so the order of entries is kept.
				if (newEntry.getFirst().equals(entry.getFirst())) {
					Pair<K, V>[] newData = data.clone();
					newData[idx] = newEntry;
					return new MultiNode(shift, newData);
				}
			}

			// append and return new MultiNode

			Pair<K, V>[] newData = new Pair[size + 1];
			System.arraycopy(data, 0, newData, 0, size);
			newData[size] = newEntry;

			return new MultiNode(shift, newData);
		}

		Node without(K key, int hash) {
			int size = data.length;
			for (int idx = 0; idx < size; ++idx) {
				Pair<K, V> entry = data[idx];
				if (key.equals(entry.getFirst())) {
					if (data.length == 1) {
						// remove this node
						return null;
					} else if (data.length == 2) {
						// return an EntryNode
						int retainedIndex = (idx + 1) % 2;
						// Every entry here has the same full hash, so the removed key's hash is
						// also the retained entry's hash.
						return new EntryNode(shift, this.data[retainedIndex], hash);
					} else {
						// just remove this entry
						Pair<K, V>[] newData = new Pair[data.length - 1];

						System.arraycopy(data, 0, newData, 0, idx);
						System.arraycopy(data, idx + 1, newData, idx, data.length - idx - 1);

						return new MultiNode(shift, newData);
					}
				}
			}
			// it wasn't in there
			return this;
		}

		void foreach(Consumer<Pair<K,V>> f) {
			for(Pair<K,V> entry : data) {
				f.accept(entry);
			}
		}
	}

	/**
	 * Builds a tree node at this shift holding two entries. If both select the same slot, with()
	 * on the first goes deeper, down to a MultiNode if the hashes are equal; size is 2 in both
	 * cases.
	 */
	private TreeNode createTreeNode(int shift, Pair<K,V> firstEntry, int firstHash, Pair<K,V> secondEntry, int secondHash) {
		int mask = maskForShift(shift);
		int nodeSize = sizeForShift(shift);

		Node[] nodes = new PersistentHashMap.Node[nodeSize];

		int firstIdx = (firstHash >> shift) & mask;
		EntryNode firstEntryNode = new EntryNode(shift + SHIFT_PER_LEVEL, firstEntry, firstHash);
		nodes[firstIdx] = firstEntryNode;

		int secondIdx = (secondHash >> shift) & mask;
		int size;
		if(secondIdx == firstIdx) {
			Node combinedNode = firstEntryNode.with(secondEntry, secondHash);
			nodes[secondIdx] = combinedNode;

			size = combinedNode.size;
		} else {
			EntryNode secondEntryNode = new EntryNode(shift + SHIFT_PER_LEVEL, secondEntry, secondHash);
			nodes[secondIdx] = secondEntryNode;

			size = 2;
		}

		return new TreeNode(shift, size, nodes);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				return new EntrySetIterator();
			}

			@Override
			public int size() {
				return PersistentHashMap.this.size();
			}

			@Override
			public boolean contains(Object obj) {
				if (!(obj instanceof Entry)) {
					return false;
				}
				Entry<?, ?> e = (Entry<?, ?>) obj;
				// Lookups call equals and hashCode on the key, so a null key is rejected before
				// the lookup.
				if (e.getKey() == null || !containsKey(e.getKey())) {
					return false;
				}
				// Objects.equals lets a null value match an entry stored with a null value.
				return Objects.equals(get(e.getKey()), e.getValue());
			}
		};
	}

	@Override
	public Iterator<Pair<K, V>> iterator() {
		return new MapIterator();
	}

	public ArrayList<Pair<K, V>> toList() {
		ArrayList<Pair<K, V>> result = new ArrayList<>(size());

		for (Pair<K, V> entry : this) {
			result.add(entry);
		}

		return result;
	}

	/**
	 * Depth-first walk. path holds the tree nodes from root to the current value node, and pathIdx
	 * holds the child taken at each level; there are at most MAX_DEPTH tree levels.
	 */
	private abstract class IteratorBase {
		/**
		 * The current path
		 */
		TreeNode[] path = new PersistentHashMap.TreeNode[MAX_DEPTH];

		/**
		 * The current indices into <code>path</code>
		 */
		int[] pathIdx = new int[MAX_DEPTH];

		int pathSize = 0;

		boolean finished = false;

		Node valueNode;
		int valueIdx = 0;

		/**
		 * Nodes and root never change, so maps made later with with/without cannot affect a
		 * running iteration.
		 */
		private IteratorBase() {
			if (root == null) {
				// Empty map
				finished = true;
				return;
			}

			Node node = root;

			while (node instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) node;

				// find the first non-null child...
				int idx = 0;
				// No bounds check is needed: a tree node always has a non-null child, because
				// without() returns null rather than an empty node.
				while (treeNode.nodes[idx] == null) {
					idx++;
				}

				// remember where we are in the path
				path[pathSize] = treeNode;
				pathIdx[pathSize] = idx;
				++pathSize;

				// ...and descend
				node = treeNode.nodes[idx];
			}

			valueNode = node;
			valueIdx = 0;

			// this shouldn't be able to happen
			if (valueNode == null || valueNode.size == 0) {
				if (pathSize != 0) {
					throw new RuntimeException("Logical error: depth > 1 but empty");
				}

				finished = true;
			}
		}


		public boolean hasNext() {
			if (finished) {
				return false;
			} else {
				return true;
			}
		}

		/*
		It's all about the clean indices:

			(path[0], pathIdx[0])
			(path[1], pathIdx[1])
			...
			(path[n], pathIdx[n])

		When the current value node is exhausted:

			-> if pathIdx[n]+1 (skipping empty children) is past the end: go up
			-> else: go down: depth-first again, always take the first non-null child
		 */

		protected Pair<K, V> nextImpl() {
			if (finished) {
				throw new NoSuchElementException();
			}

			Pair<K, V> result;
			int valueNodeLength;

			if (valueNode instanceof EntryNode) {
				result = ((EntryNode) valueNode).entry;
				valueNodeLength = 1;
			} else {
				MultiNode multiNode = (MultiNode) valueNode;
				result = multiNode.data[valueIdx];
				valueNodeLength = multiNode.data.length;
			}

			// next step
			++valueIdx;

			// we reached the end of valueNode
			if (valueIdx == valueNodeLength) {
				// actually go up only if there even is a path
				// short-circuit if there isn't
				if (pathSize > 0) {
					// the descent mirrors the one in the constructor

					int depth = pathSize - 1;
					// Tries the next sibling at the deepest level first. If there is none, it
					// drops that level and retries in the parent; running out at the root ends the
					// walk.
					do {
						TreeNode currentTreeNode = path[depth];

						//look for the next child, like in the constructor
						int nextPathIdx = pathIdx[depth];
						do {
							nextPathIdx++;
						} while (nextPathIdx < currentTreeNode.nodes.length && currentTreeNode.nodes[nextPathIdx] == null);

						// found the next one at this level
						if (nextPathIdx < currentTreeNode.nodes.length) {
							pathIdx[depth] = nextPathIdx;

							Node newSubnode = currentTreeNode.nodes[nextPathIdx];

							while (newSubnode instanceof TreeNode) {
								TreeNode treeNode = (TreeNode) newSubnode;

								//find the first non-null index
								int branchIdx = 0;
								while (treeNode.nodes[branchIdx] == null) {
									branchIdx++;
								}

								++depth;
								path[depth] = treeNode;
								pathIdx[depth] = branchIdx;
								// pathSize stays depth + 1 while descending, matching the
								// constructor.
								pathSize++;

								newSubnode = treeNode.nodes[branchIdx];
							}

							// we're done descending,
							// this is the new valueNode
							valueNode = newSubnode;
							valueIdx = 0;

							//that's all
							break;
						} else if (depth > 0) {
							--pathSize;
							//clear up behind us
							path[depth] = null;
							pathIdx[depth] = 0;
							--depth;
						} else {
							finished = true;
							// release the path explicitly, it won't be needed anymore
							path = null;
							pathIdx = null;

							//that's all
							break;
						}
					} while (true);
				} else {
					finished = true;
					// release the path explicitly, it won't be needed anymore
					path = null;
					pathIdx = null;
				}
			}

			return result;
		}
	}

	void foreach(Consumer<Pair<K,V>> f) {
		if(root == null) {
			return;
		}

		root.foreach(f);
	}

	private final class MapIterator extends IteratorBase implements Iterator<Pair<K, V>> {
		@Override
		public Pair<K, V> next() {
			return nextImpl();
		}
	}

	private final class EntrySetIterator extends IteratorBase implements Iterator<Entry<K, V>> {
		@Override
		public Entry<K, V> next() {
			final Pair<K, V> result = nextImpl();

			return new Entry<K, V>() {
				@Override
				public K getKey() {
					return result.getFirst();
				}

				@Override
				public V getValue() {
					return result.getSecond();
				}

				@Override
				public V setValue(V value) {
					throw new UnsupportedOperationException();
				}

				public final int hashCode() {
					return Objects.hashCode(result.getFirst()) ^ Objects.hashCode(result.getSecond());
				}

				public final boolean equals(Object other) {
					if (other == this) {
						return true;
					}

					if (other instanceof Entry) {
						Entry<?, ?> e = (Entry<?, ?>) other;

						if (Objects.equals(result.getFirst(), e.getKey())
								&& Objects.equals(result.getSecond(), e.getValue())) {
							return true;
						}
					}

					return false;
				}
			};
		}
	}

	// more HashMap-like helpers

	@Override
	public int size() {
		// Each node stores its subtree size, so this is constant time.
		if (root == null) {
			return 0;
		} else {
			return root.size;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Map [");
		boolean first = true;
		for (Pair<K, V> entry : this) {
			sb.append(first ? " " : ", ");
			sb.append(entry.getFirst());
			sb.append(" -> ");
			sb.append(entry.getSecond());
			first = false;
		}
		sb.append(" ]");
		return sb.toString();
	}

	// main: lookup + creating new instances

	/**
	 * The root node. null means empty map.
	 */
	private final Node root;

	public PersistentHashMap() {
		root = null;
	}

	/**
	 * Builds one intermediate map per entry; a null key in the source map throws
	 * NullPointerException.
	 */
	public static <K, V> PersistentHashMap<K, V> fromMap(Map<K, V> map) {
		PersistentHashMap<K, V> result = new PersistentHashMap<>();

		for (Entry<K, V> entry : map.entrySet()) {
			result = result.with(entry.getKey(), entry.getValue());
		}

		return result;
	}

	private PersistentHashMap(Node root) {
		this.root = root;
	}

	@Override
	public V get(Object key) {
		if (root == null) {
			// nicely accept any type here
			return null;
		}

		// The cast is unchecked; a key of another type only has equals called on it, so it is
		// simply not found.
		Pair<K, V> entry = root.get((K) key);

		if (entry == null) {
			return null;
		} else {
			return entry.getSecond();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		if (root == null) {
			return false;
		}

		Pair<K, V> entry = root.get((K) key);
		if (entry != null) {
			return true;
		} else {
			return false;
		}
	}

	public PersistentHashMap<K, V> with(K key, V value) {
		return with(new Pair<>(key, value));
	}

	/**
	 * explicitly allow a pair set
	 */
	public PersistentHashMap<K, V> with(Pair<K, V> entry) {
		if (root == null) {
			// A lone entry is kept as an EntryNode at shift 0; the first tree node appears with a
			// second distinct key.
			return new PersistentHashMap<>(new EntryNode(0, entry, entry.getFirst().hashCode()));
		}

		return new PersistentHashMap<>(root.with(entry, entry.getFirst().hashCode()));
	}

	/**
	 * Returns a map without the given key.
	 * Removing from an empty map returns this instance.
	 */
	public PersistentHashMap<K, V> without(K key) {
		if (root == null) {
			// removing from null is a no-op
			return this;
		}

		// root.without returns null after the last entry is removed, which gives an empty map. A
		// missing key still yields a new map instance with the same root.
		return new PersistentHashMap<>(root.without(key, key.hashCode()));
	}
}
