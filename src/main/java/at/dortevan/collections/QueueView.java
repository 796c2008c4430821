/*
 * Presents a list as a read-only queue: poll and peek consume the list once, in order, through one
 * iterator made at construction, while iterator() walks the whole list again from the start. peek
 * pulls the head element early and parks it in next; poll hands that parked element out before
 * pulling anything new. size counts the elements not yet polled, and poll and peek check it
 * against the iterator on every call. offer always throws.
 */
package at.dortevan.collections;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QueueView<E> extends AbstractQueue<E> {
	final List<? extends E> list;
	final Iterator<? extends E> iter;
	int size;
	/**
	 * Head element taken by peek but not yet polled; size still counts it until poll returns it.
	 */
	E next;

	public QueueView() {
		list = Collections.emptyList();
		iter = list.iterator();
		size = list.size();
	}

	public QueueView(List<? extends E> list) {
		this.list = list;
		iter = list.iterator();
		size = list.size();
	}

	@Override
	public boolean offer(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E poll() {
		// Example with list [a, b]: peek parks a with size 2, poll returns a and size becomes 1,
		// the next poll pulls b from iter and size becomes 0, then poll returns null.
		if (next != null && size > 0) {
			// the common branch
			E result = next;
			next = null;
			--size;
			return result;
		} else if (iter.hasNext() && size > 0) {
			E result = iter.next();
			--size;
			return result;
		} else if (!iter.hasNext() && size == 0) {
			return null;
		} else {
			// Reached when size and the iterator disagree, for example when size is still positive
			// but iter has nothing more and nothing is parked.
			throw new RuntimeException("Inconsistency - next != null: " + (next !=
					null) + ", iter.hasNext(): " + iter.hasNext() +
					", size: " + size);
		}
	}

	@Override
	public E peek() {
		if (next != null && size > 0) {
			// the common branch
			return next;
		} else if (iter.hasNext() && size > 0) {
			next = iter.next();
			return next;
		} else if (!iter.hasNext() && size == 0) {
			return null;
		} else {
			throw new RuntimeException("Inconsistency - next != null: " + (next !=
					null) + ", iter.hasNext(): " + iter.hasNext() +
					", size: " + size);
		}
	}

	@Override
	public Iterator<E> iterator() {
		// a fresh iterator over the whole wrapped list, independent of the queue state
		final Iterator<? extends E> listIterator = list.iterator();
		return new Iterator<E>() {
			@Override
			public boolean hasNext() {
				return listIterator.hasNext();
			}

			@Override
			public E next() {
				return listIterator.next();
			}
		};
	}

	@Override
	public int size() {
		return size;
	}
}
