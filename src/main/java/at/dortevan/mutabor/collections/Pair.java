package at.dortevan.mutabor.collections;

/**
 * An immutable pair of two values, e.g. a key and its value in a PersistentHashMap.
 */
public final class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
