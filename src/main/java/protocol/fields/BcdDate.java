package protocol.fields;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import app.encoding.BinaryWritable;
import de.sydetra.s_chip.common.util.codec.HexCodec;

/**
 * A date as 8 BCD digits YYYYMMDD in 4 bytes, e.g. 19 85 03 15 for 15 March 1985.
 */
public final class BcdDate implements BinaryWritable {

    public final ByteArray bytes = new ByteArray(4);

    public Date getValue() {
        String digits = HexCodec.encode(bytes.bytes);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1,
                Integer.parseInt(digits.substring(6, 8)));
        return calendar.getTime();
    }

    @Override
    public void write(ByteBuffer buffer) {
        bytes.write(buffer);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BcdDate && bytes.equals(((BcdDate) obj).bytes);
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }

    @Override
    public String toString() {
        return bytes.toString();
    }
}
