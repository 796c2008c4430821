/*
 * Singleton TypeManager for Double under TypeId.Double, with the byte layout from Serializer's
 * double routines and comparison from Double.equals.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DoubleTypeManager extends TypeManager<Double> {
	
	@Override
	public int hashCode(Double value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(Double lhs, Double rhs) {
		// Double.equals compares bit patterns, so two NaNs are equal here while 0.0 and -0.0 are
		// not, which keeps equal consistent with hashCode.
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(Double value, OutputStream out) throws IOException {
		Serializer.writeDouble(value, out);
	}
	
	@Override
	public Double createFromStream(InputStream in) throws IOException {
		return Serializer.readDouble(in);
	}
	
	private DoubleTypeManager() {
		super(TypeId.Double);
	}
	
	public static final DoubleTypeManager instance = new DoubleTypeManager();
}
