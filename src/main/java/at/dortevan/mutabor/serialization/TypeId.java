/*
 * Assigns each serializable type a 7-bit tag. Each category's base value is a multiple of 0x10,
 * and the category's members follow it. The constructor rejects values outside 0..0x7F. Class
 * initialization builds the reverse lookup from byte to constant that forOrdinal reads, and it
 * fails on any duplicate tag.
 */
package at.dortevan.mutabor.serialization;

import at.dortevan.mutabor.PersistentHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum TypeId {
    Basic(0x0),
    Boolean(0x1),

    Integer(0x10),
    Int8(0x11),
    Uint8(0x12),
    Int16(0x13),
    Uint16(0x14),
    Int32(0x15),
    Uint32(0x16),
    Int64(0x17),
    Uint64(0x18),

    FloatingPoint(0x20),
    Float(0x21),
    Double(0x22),
    Extended(0x23),

    ComplexPrimitive(0x30),
    String(0x31),
    Bytes(0x32),

    Collection(0x40),
    Option(0x41),
    List(0x42),
    Set(0x43),
    Map(0x44),
    Pair(0x45),

    UserType(0x50),
    Struct(0x51),
    Enum(0x52),

    Special(0x70),
    UserTypeRef(0x71)
;

    public final byte ordinal;

    TypeId(int value) {
        // Keeping the tag at 0x7F or below lets it fit a signed byte without going negative.
        if (value < 0 || value > 0x7F)
            throw new IllegalArgumentException("Illegal type id value (not a uint7 value): " + value);
        this.ordinal = (byte) value;
    }

    static TypeId forOrdinal(byte value) {
        TypeId result = typeIdForOrdinal.get(value);
        if (result == null)
            throw new IllegalArgumentException("No type ID found for ordinal value " + value);
        else
            return result;
    }

    private static final PersistentHashMap<Byte, TypeId> typeIdForOrdinal;

    static {
        final Set<Byte> values = new HashSet<Byte>();
        final Map<Byte, TypeId> typeIdForOrdinalBuilder = new HashMap<Byte, TypeId>();
        for (TypeId entry : TypeId.values()) {
            // A repeated tag aborts class initialization, so a clash surfaces on the first use of
            // the enum.
            if (values.contains(entry.ordinal))
                throw new RuntimeException("Found ambigous type ID: " + entry.ordinal);
            values.add(entry.ordinal);
            typeIdForOrdinalBuilder.put(entry.ordinal, entry);
        }
        typeIdForOrdinal = PersistentHashMap.fromMap(typeIdForOrdinalBuilder);
    }
}
