/*
 * Serializes a PersistentHashSet as a header of the Set tag, the element type id and the size,
 * then each element through the element manager. createFromStream checks that header in the same
 * order, reads that many elements and rejects a stream in which any element appears twice.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.PersistentHashSet;
import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SetTypeManager<E> extends TypeManager<PersistentHashSet<E>> {
	
	/**
	 * When true, a duplicate element makes reading fail instead of yielding a set smaller than the
	 * recorded size.
	 */
	private static final boolean CheckUniqueness = true;
	
	public static <E> SetTypeManager<E> create(TypeManager<E> elementTypeManager) {
		return new SetTypeManager<>(elementTypeManager);
	}
	
	final TypeManager<E> elementTypeManager;
	
	private SetTypeManager(TypeManager<E> elementTypeManager) {
		super(TypeId.Set);
		
		this.elementTypeManager = elementTypeManager;
	}
	
	@Override
	public int hashCode(PersistentHashSet<E> value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(PersistentHashSet<E> lhs, PersistentHashSet<E> rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(PersistentHashSet<E> value, OutputStream out) throws IOException {
		Serializer.writeTypeId(TypeId.Set, out);
		Serializer.writeTypeId(elementTypeManager.getTypeId(), out);
		// The size is written before the elements so that the reader knows how many to read.
		Serializer.writeSize(value.size(), out);
		
		for (E element : value)
			elementTypeManager.writeToStream(element, out);
	}
	
	@Override
	public PersistentHashSet<E> createFromStream(InputStream in) throws IOException {
		Serializer.checkTypeId(TypeId.Set, in);
		Serializer.checkTypeId(elementTypeManager.getTypeId(), in);
		
		// A size of 0 skips the loop and returns an empty set.
		final int size = Serializer.readSize(in);
		PersistentHashSet<E> result = new PersistentHashSet<>();
		
		for (int i = 0; i < size; i++) {
			E element = elementTypeManager.createFromStream(in);
			
			result = result.plus(element);
			// A duplicate leaves the size at i. For elements a, b, a the third pass sees size 2
			// against 3 and throws.
			if (CheckUniqueness && result.size() != i + 1)
				throw new IOException("Double element in serialized set: " + element);
		}
		
		return result;
	}
}
