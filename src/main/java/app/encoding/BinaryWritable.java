package app.encoding;

import java.nio.ByteBuffer;

/**
 * A value that writes its binary form into a buffer, e.g. a field of a TLV value.
 */
public interface BinaryWritable {

    void write(ByteBuffer buffer);
}
