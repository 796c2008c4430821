/*
 * TypeManager for Bytes that hands all four operations to Bytes itself. The stream layout belongs
 * to Bytes.writeToStream and Bytes.createFromStream, which must read back exactly what the other
 * wrote.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.Bytes;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BytesTypeManager extends TypeManager<Bytes> {
	
	@Override
	public int hashCode(Bytes value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Bytes lhs, Bytes rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Bytes value, OutputStream out) throws IOException {
		// Unlike most managers here, the value writes itself instead of going through Serializer.
		value.writeToStream(out);
	}
	
	@Override
	public Bytes createFromStream(InputStream in) throws IOException {
		return Bytes.createFromStream(in);
	}
	
	private BytesTypeManager() {
		super(TypeId.Bytes);
	}
	
	/**
	 * Single shared instance tagged TypeId.Bytes; the constructor is private.
	 */
	public static final BytesTypeManager instance = new BytesTypeManager();
}
