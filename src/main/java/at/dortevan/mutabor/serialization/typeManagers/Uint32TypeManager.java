/*
 * Singleton TypeManager for unsigned 32-bit values, held as Long because int tops out at
 * 2147483647 while this range reaches 4294967295; the bytes come from Serializer's uint32
 * routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Uint32TypeManager extends TypeManager<Long> {
	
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
		Serializer.writeUint32(value, out);
	}
	
	@Override
	public Long createFromStream(InputStream in) throws IOException {
		// The read must consume exactly what writeUint32 wrote, so that the next value in a shared
		// stream is read from the right place.
		return Serializer.readUint32(in);
	}
	
	private Uint32TypeManager() {
		super(TypeId.Uint32);
	}
	
	public static final Uint32TypeManager instance = new Uint32TypeManager();
}
