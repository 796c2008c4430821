/*
 * Singleton TypeManager for String under TypeId.String, with hashing and equality from String and
 * the encoding from Serializer's string routines.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StringTypeManager extends TypeManager<String> {
	
	@Override
	public int hashCode(String value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(String lhs, String rhs) {
		// String.equals compares characters exactly and is case-sensitive, so "a" and "A" are
		// unequal.
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(String value, OutputStream out) throws IOException {
		Serializer.writeString(value, out);
	}
	
	@Override
	public String createFromStream(InputStream in) throws IOException {
		return Serializer.readString(in);
	}
	
	private StringTypeManager() {
		super(TypeId.String);
	}
	
	/**
	 * Only instance; the private constructor prevents more.
	 */
	public static final StringTypeManager instance = new StringTypeManager();
}
