/*
 * Serializes a PersistentHashMap as a header of the Map tag, the key type id, the value type id
 * and the entry count, followed by each entry as key then value through the two managers.
 * createFromStream checks the same header in the same order, reads that many pairs, rebuilds the
 * map with with, and rejects streams that repeat a key.
 */
package at.dortevan.mutabor.serialization.typeManagers;

import at.dortevan.mutabor.PersistentHashMap;
import at.dortevan.mutabor.collections.Pair;
import at.dortevan.mutabor.serialization.Serializer;
import at.dortevan.mutabor.serialization.TypeId;
import at.dortevan.mutabor.serialization.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MapTypeManager<K, V> extends TypeManager<PersistentHashMap<K, V>> {
	
	/**
	 * When true, reading fails on a repeated key instead of letting the map end up smaller than
	 * the recorded count.
	 */
	private static final boolean CheckUniqueness = true;
	
	public static <K, V> MapTypeManager<K, V> create(
			TypeManager<K> keyTypeManager, TypeManager<V> valueTypeManager) {
		return new MapTypeManager<>(keyTypeManager, valueTypeManager);
	}
	
	/**
	 * Codec for keys; its type id is part of the header, so reader and writer need managers with
	 * matching ids.
	 */
	final TypeManager<K> keyTypeManager;
	final TypeManager<V> valueTypeManager;
	
	private MapTypeManager(TypeManager<K> keyTypeManager, TypeManager<V> valueTypeManager) {
		super(TypeId.Map);
		
		this.keyTypeManager = keyTypeManager;
		this.valueTypeManager = valueTypeManager;
	}
	
	@Override
	public int hashCode(PersistentHashMap<K, V> value) {
		return value.hashCode();
	}
	
	@Override
	public boolean equal(PersistentHashMap<K, V> lhs, PersistentHashMap<K, V> rhs) {
		return lhs.equals(rhs);
	}
	
	@Override
	public void writeToStream(PersistentHashMap<K, V> value, OutputStream out) throws IOException {
		Serializer.writeTypeId(TypeId.Map, out);
		Serializer.writeTypeId(keyTypeManager.getTypeId(), out);
		Serializer.writeTypeId(valueTypeManager.getTypeId(), out);
		Serializer.writeSize(value.size(), out);
		
		// Each key precedes its value, and createFromStream reads them in that same order.
		for (Pair<K, V> element : value) {
			keyTypeManager.writeToStream(element.getFirst(), out);
			valueTypeManager.writeToStream(element.getSecond(), out);
		}
	}
	
	@Override
	public PersistentHashMap<K, V> createFromStream(InputStream in) throws IOException {
		Serializer.checkTypeId(TypeId.Map, in);
		Serializer.checkTypeId(keyTypeManager.getTypeId(), in);
		Serializer.checkTypeId(valueTypeManager.getTypeId(), in);
		
		// A count of 0 skips the loop and yields an empty map.
		final int size = Serializer.readSize(in);
		PersistentHashMap<K, V> result = new PersistentHashMap<>();
		
		for (int i = 0; i < size; i++) {
			K key = keyTypeManager.createFromStream(in);
			V value = valueTypeManager.createFromStream(in);
			
			result = result.with(key, value);
			// A repeated key leaves the size at i rather than i + 1. For keys 1, 2, 1 the third
			// pass sees size 2 against 3 and throws.
			if (CheckUniqueness && result.size() != i + 1)
				throw new IOException("Double key in serialized set: " + key);
		}
		
		return result;
	}
}
