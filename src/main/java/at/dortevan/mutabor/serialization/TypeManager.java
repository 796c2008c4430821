/*
 * Base for per-type handlers: a subclass supplies hashing, equality, and writing and reading
 * values of T on streams, and each handler carries the fixed TypeId given at construction.
 */
package at.dortevan.mutabor.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class TypeManager<T> {

    private final TypeId typeId;

    protected TypeManager(TypeId typeId) {
        this.typeId = typeId;
    }

    public abstract int hashCode(T value);

    public abstract boolean equal(T a, T b);

    public abstract void writeToStream(T value, OutputStream out) throws IOException;

    public abstract T createFromStream(InputStream in) throws IOException;

    public TypeId getTypeId() { return typeId; }

}
