/*
 * Singleton TypeManager for Boolean values. Hashing and equality come from Boolean itself, and the
 * stream format is whatever Serializer's boolean routines produce, so writeToStream and
 * createFromStream must stay paired on those two calls.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BooleanTypeManager extends TypeManager<Boolean> {
	
	@Override
	public int hashCode(Boolean value) {
		// A null value throws NullPointerException here, because the call is made on the value
		// itself.
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Boolean lhs, Boolean rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Boolean value, OutputStream out) throws IOException {
		Serializer.writeBoolean(value, out);
	}
	
	@Override
	public Boolean createFromStream(InputStream in) throws IOException {
		return Serializer.readBoolean(in);
	}
	
	private BooleanTypeManager() {
		super(TypeId.Boolean);
	}
	
	/**
	 * Shared instance tagged TypeId.Boolean; the private constructor keeps it the only one.
	 */
	public static final BooleanTypeManager instance = new BooleanTypeManager();
}
