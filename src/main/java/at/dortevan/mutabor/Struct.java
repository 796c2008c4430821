/*
 * Subclasses must write themselves to an output stream and supply their own equals and hashCode.
 */
package at.dortevan.mutabor;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Struct {
    public abstract void writeToStream(OutputStream out) throws IOException;

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object other);
}
