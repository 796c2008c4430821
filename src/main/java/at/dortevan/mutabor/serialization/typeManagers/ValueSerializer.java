/*
 * Writes one T to a stream; EnumTypeManager forwards its writes here.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import java.io.IOException;
import java.io.OutputStream;

public interface ValueSerializer<T> {
	public void writeToStream(T value, OutputStream out) throws IOException;
}
