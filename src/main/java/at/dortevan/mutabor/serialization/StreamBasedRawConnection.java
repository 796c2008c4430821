/*
 * Binds RawConnection's packet framing to one OutputStream. Sizes are written as compressed
 * unsigned integers through Serializer and payloads as raw bytes, while received bytes are fed in
 * through handleData.
 */
package at.dortevan.mutabor.serialization;

import at.dortevan.mutabor.Bytes;

import java.io.IOException;
import java.io.OutputStream;

public final class StreamBasedRawConnection extends RawConnection {

    private final OutputStream out;

    public StreamBasedRawConnection(OutputStream out) {
        this.out = out;
    }

    protected @Override void writeSize(int size) throws IOException {
        Serializer.writeSize(size, out);
    }

    protected @Override void writeData(Bytes data) throws IOException {
        data.writeRawDataToStream(out);
    }

    // widened to public so that received data can be fed in from outside
    public @Override void handleData(Bytes data) throws IOException {
        super.handleData(data);
    }
}
