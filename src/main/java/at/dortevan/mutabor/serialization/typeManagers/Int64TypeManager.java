/*
 * Singleton TypeManager mapping Long values to TypeId.Int64, with hashing and equality from Long
 * and bytes from Serializer's int64 routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Int64TypeManager extends TypeManager<Long> {
	
	@Override
	public int hashCode(Long value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Long lhs, Long rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Long value, OutputStream out) throws IOException {
		// Uint32TypeManager and Uint64TypeManager also carry Long, so the chosen manager, not the
		// Java type, decides the encoding.
		Serializer.writeInt64(value, out);
	}
	
	@Override
	public Long createFromStream(InputStream in) throws IOException {
		return Serializer.readInt64(in);
	}
	
	private Int64TypeManager() {
		super(TypeId.Int64);
	}
	
	public static final Int64TypeManager instance = new Int64TypeManager();
}
