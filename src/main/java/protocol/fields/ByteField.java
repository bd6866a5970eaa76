package protocol.fields;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.encoding.BinaryWritable;

/**
 * A compact date and time in 4 bytes, from the top bits: year less 1990 (7 bits), month (4), day
 * (5), hour (5), minute (6) and second / 2 (5); read in the device's time zone.
 */
public final class ByteField implements BinaryWritable {

    private final byte[] bytes = new byte[4];

    public static ByteField parse(ByteBuffer buffer) {
        ByteField read = new ByteField();
        buffer.get(read.bytes);
        return read;
    }

    public Date getValue() {
        int bits = ByteBuffer.wrap(bytes).getInt();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1990 + (bits >>> 25), ((bits >>> 21) & 0x0f) - 1, (bits >>> 16) & 0x1f,
                (bits >>> 11) & 0x1f, (bits >>> 5) & 0x3f, (bits & 0x1f) * 2);
        return calendar.getTime();
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ByteField && Arrays.equals(bytes, ((ByteField) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
