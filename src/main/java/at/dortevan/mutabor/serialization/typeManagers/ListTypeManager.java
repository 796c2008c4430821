/*
 * Serializes a PersistentVector as a header of the List tag, the element manager's type id and the
 * size, then each element through the element manager. createFromStream checks that header in the
 * same order and rebuilds the vector element by element. Equality and hashing come from
 * PersistentVector itself.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.PersistentVector;
import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ListTypeManager<E> extends TypeManager<PersistentVector<E>> {
	
	public static <E> ListTypeManager<E> create(TypeManager<E> elementTypeManager) {
		return new ListTypeManager<>(elementTypeManager);
	}
	
	/**
	 * Per-element codec; its type id goes into the header, so a reader must be built with a
	 * manager of the same type id.
	 */
	final TypeManager<E> elementTypeManager;
	
	private ListTypeManager(TypeManager<E> elementTypeManager) {
		super(TypeId.List);
		
		this.elementTypeManager = elementTypeManager;
	}
	
	@Override
	public int hashCode(PersistentVector<E> value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(PersistentVector<E> lhs, PersistentVector<E> rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(PersistentVector<E> value, OutputStream out) throws IOException {
		Serializer.writeTypeId(TypeId.List, out);
		Serializer.writeTypeId(elementTypeManager.getTypeId(), out);
		Serializer.writeSize(value.size(), out);
		
		// Elements follow with no separators, in the vector's iteration order; an element that is
		// itself a list writes its own header again.
		for (E element : value)
			elementTypeManager.writeToStream(element, out);
	}
	
	@Override
	public PersistentVector<E> createFromStream(InputStream in) throws IOException {
		// These checks must run in exactly the order writeToStream emitted the tags.
		Serializer.checkTypeId(TypeId.List, in);
		Serializer.checkTypeId(elementTypeManager.getTypeId(), in);
		
		// With a size of 0 the loop is skipped and the empty vector is returned.
		final int size = Serializer.readSize(in);
		PersistentVector<E> result = PersistentVector.empty();
		
		for (int i = 0; i < size; i++) {
			E element = elementTypeManager.createFromStream(in);
			
			// Each element is added with plus in the order it was read.
			result = result.plus(element);
		}
		
		return result;
	}
}
