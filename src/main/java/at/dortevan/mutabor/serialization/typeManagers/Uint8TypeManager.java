/*
 * Singleton TypeManager for unsigned 8-bit values, held as Short because Java's byte tops out at
 * 127 while this range reaches 255; the bytes come from Serializer's uint8 routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Uint8TypeManager extends TypeManager<Short> {
	
	@Override
	public int hashCode(Short value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Short lhs, Short rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Short value, OutputStream out) throws IOException {
		Serializer.writeUint8(value, out);
	}
	
	@Override
	public Short createFromStream(InputStream in) throws IOException {
		// The read must consume exactly what writeUint8 wrote, so that later values in the same
		// stream line up.
		return Serializer.readUint8(in);
	}
	
	private Uint8TypeManager() {
		super(TypeId.Uint8);
	}
	
	public static final Uint8TypeManager instance = new Uint8TypeManager();
}
