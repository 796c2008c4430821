/*
 * Singleton TypeManager mapping Integer values to TypeId.Int32, with hashing and equality from
 * Integer and the byte layout from Serializer's int32 routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Int32TypeManager extends TypeManager<Integer> {
	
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
		// Uint16TypeManager also carries Integer values, so the manager a caller picks, not the
		// Java type, decides the encoding and type id.
		Serializer.writeInt32(value, out);
	}
	
	@Override
	public Integer createFromStream(InputStream in) throws IOException {
		return Serializer.readInt32(in);
	}
	
	private Int32TypeManager() {
		super(TypeId.Int32);
	}
	
	public static final Int32TypeManager instance = new Int32TypeManager();
}
