/*
 * Builds a persistent map from strings to integer vectors and serializes it with a map type
 * manager composed from string, list and int32 managers. The result becomes one packet, which a
 * StreamBasedRawConnection frames onto an in-memory wire. A second connection is then fed those
 * wire bytes, and its packet handler decodes the map, prints it and prints whether it equals the
 * original. The writer and the handler share one type manager instance, so both sides use the same
 * format.
 */
package at.dortevan.mutabor;

import at.dortevan.mutabor.serialization.StreamBasedRawConnection;
import at.dortevan.mutabor.serialization.typeManagers.Int32TypeManager;
import at.dortevan.mutabor.serialization.typeManagers.ListTypeManager;
import at.dortevan.mutabor.serialization.typeManagers.MapTypeManager;
import at.dortevan.mutabor.serialization.typeManagers.StringTypeManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a map of vectors into a packet, frames it through one connection and reads it back from
 * the packet handler of another.
 */
public final class Example {
	public static void main(String[] args) throws IOException {
		final PersistentHashMap<String, PersistentVector<Integer>> map = new PersistentHashMap<String, PersistentVector<Integer>>()
				.with("primes", new PersistentVector<>(2, 3, 5, 7))
				.with("squares", new PersistentVector<>(1, 4, 9))
				.with("empty", PersistentVector.empty());
		// The value manager is itself composed: a list of int32 inside a map keyed by strings.
		final MapTypeManager<String, PersistentVector<Integer>> typeManager =
				MapTypeManager.create(StringTypeManager.instance, ListTypeManager.create(Int32TypeManager.instance));

		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		typeManager.writeToStream(map, packet);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The wire buffer receives the framed form, so its bytes differ from the raw packet held
		// in packet.
		new StreamBasedRawConnection(wire).sendPacket(Bytes.fromOutputStream(packet));

		// This receiver's own output stream is created but never read here; only its incoming side
		// is used.
		StreamBasedRawConnection receiver = new StreamBasedRawConnection(new ByteArrayOutputStream());
		receiver.addPacketHandler(received -> {
			PersistentHashMap<String, PersistentVector<Integer>> readBack = typeManager.createFromStream(received.getInputStream());
			System.out.println(readBack);
			System.out.println(typeManager.equal(map, readBack));
		});
		// Until this call nothing has reached the receiver; its registered handler is what decodes
		// and prints.
		receiver.handleData(Bytes.fromOutputStream(wire));
	}
}
