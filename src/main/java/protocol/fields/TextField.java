package protocol.fields;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import app.encoding.BinaryWritable;

/**
 * A text of a fixed number of bytes in ISO-8859-15, padded at the end.
 */
public final class TextField implements BinaryWritable {

    private static final Charset CHARSET = Charset.forName("ISO-8859-15");

    public final byte[] bytes;

    public TextField(int length) {
        this.bytes = new byte[length];
    }

    /** The text without its padding (zero bytes or blanks). */
    public String getValue() {
        return new String(bytes, CHARSET).trim();
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TextField && Arrays.equals(bytes, ((TextField) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
