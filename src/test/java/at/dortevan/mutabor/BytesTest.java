/*
 * Exercises Bytes: appending, partitions by offset and length or running to the end, hex printing,
 * bounded input streams and a write-then-read round trip through its own stream format.
 */
package at.dortevan.mutabor;

import static at.dortevan.mutabor.serialization.SerializerTest.written;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class BytesTest {
	@Test
	public void appendPartitionStreamRoundTripAndHex() throws IOException {
		// The combined content is 01 AB 10, and the offsets below index into these three bytes.
		Bytes bytes = new Bytes(new byte[] { 1, (byte) 0xAB }).append(new Bytes(new byte[] { 0x10 }));
		assertEquals("[ 01 AB 10 ]", bytes.toString());
		assertEquals(new Bytes(new byte[] { (byte) 0xAB, 0x10 }), bytes.getPartition(1, 2));
		assertEquals(new Bytes(new byte[] { 0x10 }), bytes.getPartition(2));
		// A one-byte stream from offset 1 yields 0xAB as the int 171, because InputStream.read
		// returns the byte unsigned.
		assertEquals(0xAB, bytes.getInputStream(1, 1).read());

		assertEquals(bytes, Bytes.createFromStream(new ByteArrayInputStream(written(bytes::writeToStream))));
	}

	@Test(expected = IllegalArgumentException.class)
	public void inputStreamOutsideTheDataIsRefused() {
		// Offset 2 plus length 2 reaches index 4, past the three bytes.
		new Bytes(new byte[3]).getInputStream(2, 2);
	}
}
