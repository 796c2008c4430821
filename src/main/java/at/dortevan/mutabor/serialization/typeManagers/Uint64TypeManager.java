/*
 * Singleton TypeManager for TypeId.Uint64 values held as Long, which are passed unchanged to
 * Serializer's uint64 write and read routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Uint64TypeManager extends TypeManager<Long> {
	
	@Override
	public int hashCode(Long value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Long lhs, Long rhs) {
		// Long.equals compares all 64 bits, so two values match only when their bit patterns
		// match.
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Long value, OutputStream out) throws IOException {
		Serializer.writeUint64(value, out);
	}
	
	@Override
	public Long createFromStream(InputStream in) throws IOException {
		return Serializer.readUint64(in);
	}
	
	private Uint64TypeManager() {
		super(TypeId.Uint64);
	}
	
	public static final Uint64TypeManager instance = new Uint64TypeManager();
}
