/*
 * Reads one T from a stream, for EnumTypeManager and StructTypeManager.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import java.io.IOException;
import java.io.InputStream;

public interface Deserializer<T> {
	public T createFromStream(InputStream in) throws IOException;
}
