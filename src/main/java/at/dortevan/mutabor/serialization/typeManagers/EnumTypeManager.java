/*
 * Generic TypeManager for one enum type, tagged TypeId.Enum. It has no encoding of its own: the
 * caller supplies a ValueSerializer and a Deserializer that must be exact inverses, and the two
 * stream methods only forward to them.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EnumTypeManager<T extends Enum<?>> extends TypeManager<T> {
	
	private final ValueSerializer<T> serializer;
	private final Deserializer<T> deserializer;
	
	public EnumTypeManager(ValueSerializer<T> serializer, Deserializer<T> deserializer) {
		super(TypeId.Enum);
		
		this.serializer = serializer;
		this.deserializer = deserializer;
	}
	
	@Override
	public int hashCode(T value) {
		// Enum hash codes are identity-based, so they can differ between runs and must not be
		// written to a stream.
		return value.hashCode();
	}
	
	@Override
	public boolean equal(T lhs, T rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(T value, OutputStream out) throws IOException {
		// Whatever the serializer writes, the deserializer must consume exactly that many bytes,
		// or later values in the same stream are misread.
		serializer.writeToStream(value, out);
	}
	
	@Override
	public T createFromStream(InputStream in) throws IOException {
		return deserializer.createFromStream(in);
	}
}
