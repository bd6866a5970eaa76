package protocol.fields;

import java.nio.ByteBuffer;

import app.encoding.BinaryWritable;

/**
 * An amount whose width follows its largest value: 1 byte up to 0xFF, 2 up to 0xFFFF, 3 up to
 * 0xFFFFFF, else 4. Only the part of that width is read and written.
 */
public final class Amount implements BinaryWritable {

    /** The largest value. */
    public final long value;
    public UnsignedByte unsignedByte = new UnsignedByte();
    public ShortNumber shortNumber = new ShortNumber();
    public MediumNumber mediumNumber = new MediumNumber();
    public IntegerField integerField = new IntegerField();

    public Amount(long value) {
        this.value = value;
    }

    public long getValue() {
        if (0xFFL >= value) {
            return unsignedByte.getValue();
        } else if (0xFFFFL >= value) {
            return shortNumber.getValue();
        } else if (0xFFFFFFL >= value) {
            return mediumNumber.getValue();
        }
        return integerField.getValue();
    }

    @Override
    public void write(ByteBuffer buffer) {
        if (0xFFL >= value) {
            unsignedByte.write(buffer);
        } else if (0xFFFFL >= value) {
            shortNumber.write(buffer);
        } else if (0xFFFFFFL >= value) {
            mediumNumber.write(buffer);
        } else {
            integerField.write(buffer);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Amount && value == ((Amount) obj).value && getValue() == ((Amount) obj).getValue();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value) * 31 + Long.hashCode(getValue());
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
