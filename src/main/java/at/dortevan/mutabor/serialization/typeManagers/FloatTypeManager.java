/*
 * Singleton TypeManager for Float under TypeId.Float, with the byte layout from Serializer's float
 * routines and comparison from Float.equals.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FloatTypeManager extends TypeManager<Float> {
	
	@Override
	public int hashCode(Float value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Float lhs, Float rhs) {
		// Float.equals compares bit patterns: two NaNs are equal here, while 0.0f and -0.0f are
		// not, matching hashCode.
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Float value, OutputStream out) throws IOException {
		Serializer.writeFloat(value, out);
	}
	
	@Override
	public Float createFromStream(InputStream in) throws IOException {
		return Serializer.readFloat(in);
	}
	
	private FloatTypeManager() {
		super(TypeId.Float);
	}
	
	public static final FloatTypeManager instance = new FloatTypeManager();
}
