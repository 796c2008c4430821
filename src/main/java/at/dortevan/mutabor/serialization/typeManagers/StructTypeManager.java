/*
 * Generic TypeManager for Struct subtypes under TypeId.Struct. Writing goes through each value's
 * own writeToStream and reading through a supplied Deserializer, so the two must agree on the
 * layout, since nothing here checks them against each other.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.Struct;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StructTypeManager<T extends Struct> extends TypeManager<T> {
	
	/**
	 * Rebuilds a T from the bytes that T.writeToStream produced.
	 */
	private final Deserializer<T> deserializer;
	
	public StructTypeManager(Deserializer<T> deserializer) {
		super(TypeId.Struct);
		
		this.deserializer = deserializer;
	}
	
	@Override
	public int hashCode(T value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(T lhs, T rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(T value, OutputStream out) throws IOException {
		// No serializer is stored, because the struct writes itself.
		value.writeToStream(out);
	}
	
	@Override
	public T createFromStream(InputStream in) throws IOException {
		return deserializer.createFromStream(in);
	}
}
