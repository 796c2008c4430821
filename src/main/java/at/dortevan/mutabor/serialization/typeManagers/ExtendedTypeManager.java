/*
 * Singleton TypeManager for BigDecimal under TypeId.Extended, using Serializer's extended routines
 * for the wire format.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public final class ExtendedTypeManager extends TypeManager<BigDecimal> {
	
	@Override
	public int hashCode(BigDecimal value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(BigDecimal lhs, BigDecimal rhs) {
		// BigDecimal.equals also compares scale, so 2.0 and 2.00 are unequal here even though
		// compareTo would call them equal.
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(BigDecimal value, OutputStream out) throws IOException {
		Serializer.writeExtended(value, out);
	}
	
	@Override
	public BigDecimal createFromStream(InputStream in) throws IOException {
		return Serializer.readExtended(in);
	}
	
	private ExtendedTypeManager() {
		super(TypeId.Extended);
	}
	
	/**
	 * Only instance; the constructor is private.
	 */
	public static final ExtendedTypeManager instance = new ExtendedTypeManager();
}
