/*
 * Sends three packets through one connection onto an in-memory wire, then feeds that wire to a
 * receiver one byte at a time. The receiver has three handlers: one that throws, one that keeps
 * packets and one removed just before the last byte. The expected lists show that frames are
 * reassembled across calls, that a throwing handler does not stop the others, and that a removal
 * applies to packets completed afterwards.
 */
package at.dortevan.mutabor.serialization;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import at.dortevan.mutabor.Bytes;

public class StreamBasedRawConnectionTest {
	@Test
	public void framesFedBackByteByByteReachEveryHandler() throws IOException {
		// Over 127 bytes, so the frame's length field spans more than one byte.
		byte[] large = new byte[300];
		for (int i = 0; i < large.length; i++)
			large[i] = (byte) i;
		Bytes first = new Bytes(large), second = new Bytes(new byte[] { 1, 2 }), third = new Bytes(new byte[] { 3 });
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		StreamBasedRawConnection sender = new StreamBasedRawConnection(wire);
		sender.sendPacket(first);
		// The receiver gets these two as a single packet, second followed by third, so sendPackets
		// puts the whole list into one frame.
		sender.sendPackets(Arrays.asList(second, third));

		StreamBasedRawConnection receiver = new StreamBasedRawConnection(new ByteArrayOutputStream());
		List<Bytes> kept = new ArrayList<>(), removed = new ArrayList<>();
		receiver.addPacketHandler(packet -> {
			throw new IOException("a failing handler, printed and dropped");
		});
		receiver.addPacketHandler(kept::add);
		RawConnection.PacketHandler removedHandler = removed::add;
		receiver.addPacketHandler(removedHandler);

		Bytes data = Bytes.fromOutputStream(wire);
		for (int i = 0; i < data.size(); i++) {
			// The final byte completes the second frame, so the handler removed here has seen only
			// the first packet.
			if (i == data.size() - 1)
				receiver.removePacketHandler(removedHandler);
			receiver.handleData(data.getPartition(i, 1));
		}
		assertEquals(Arrays.asList(first, second.append(third)), kept);
		assertEquals(Arrays.asList(first), removed);
	}

	@Test(expected = IOException.class)
	public void aSizeFieldOfMoreThanFiveBytesIsRefused() throws IOException {
		// 0x81, four continuation bytes and a terminator make a size field six bytes long.
		new StreamBasedRawConnection(new ByteArrayOutputStream())
				.handleData(new Bytes(new byte[] { (byte) 0x81, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0 }));
	}
}
