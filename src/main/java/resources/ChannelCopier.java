/*
 * Copies a readable channel to a writable one through a single reused 16 KiB direct buffer,
 * leaving both channels open.
 */
package resources;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class ChannelCopier {
    public static void copy(final ReadableByteChannel src, final WritableByteChannel dest) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
        while (src.read(buffer) != -1) {
            ((Buffer) buffer).flip();
            dest.write(buffer);
            // Compacting keeps any bytes a partial write left and switches back to filling.
            buffer.compact();
        }
        ((Buffer) buffer).flip();
        // After end of stream, drains bytes still pending from earlier partial writes.
        while (buffer.hasRemaining()) {
            dest.write(buffer);
        }
    }
}
