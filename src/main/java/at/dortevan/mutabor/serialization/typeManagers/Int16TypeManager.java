/*
 * Singleton TypeManager mapping Short values to TypeId.Int16, with hashing and equality from Short
 * and the byte layout from Serializer's int16 routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Int16TypeManager extends TypeManager<Short> {
	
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
		Serializer.writeInt16(value, out);
	}
	
	@Override
	public Short createFromStream(InputStream in) throws IOException {
		// readInt16 must consume exactly the bytes writeInt16 produced, or later values in the
		// same stream are read from the wrong offset.
		return Serializer.readInt16(in);
	}
	
	private Int16TypeManager() {
		super(TypeId.Int16);
	}
	
	public static final Int16TypeManager instance = new Int16TypeManager();
}
