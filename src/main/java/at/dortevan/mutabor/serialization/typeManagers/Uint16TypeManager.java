/*
 * Singleton TypeManager for unsigned 16-bit values, held as Integer because Java's short tops out
 * at 32767 while this range reaches 65535; the bytes come from Serializer's uint16 routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Uint16TypeManager extends TypeManager<Integer> {
	
	@Override
	public int hashCode(Integer value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Integer lhs, Integer rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Integer value, OutputStream out) throws IOException {
		// Int32TypeManager also carries Integer, so the chosen manager, not the Java type, decides
		// this encoding.
		Serializer.writeUint16(value, out);
	}
	
	@Override
	public Integer createFromStream(InputStream in) throws IOException {
		return Serializer.readUint16(in);
	}
	
	private Uint16TypeManager() {
		super(TypeId.Uint16);
	}
	
	public static final Uint16TypeManager instance = new Uint16TypeManager();
}
