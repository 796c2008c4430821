/*
 * Singleton TypeManager mapping Byte values, signed from -128 to 127, to TypeId.Int8, with bytes
 * from Serializer's int8 routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Int8TypeManager extends TypeManager<Byte> {
	
	@Override
	public int hashCode(Byte value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Byte lhs, Byte rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Byte value, OutputStream out) throws IOException {
		Serializer.writeInt8(value, out);
	}
	
	@Override
	public Byte createFromStream(InputStream in) throws IOException {
		// The read must consume exactly what writeInt8 wrote, so that the next value in a shared
		// stream starts at the right place.
		return Serializer.readInt8(in);
	}
	
	private Int8TypeManager() {
		super(TypeId.Int8);
	}
	
	public static final Int8TypeManager instance = new Int8TypeManager();
}
