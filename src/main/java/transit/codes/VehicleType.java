/*
 * Maps kinds of vehicle, from city buses and trams to high-speed and regional trains, to
 * UnsignedByte codes with German labels; write emits only the code, and toString shows the code
 * and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum VehicleType implements BinaryWritable {

    /**
     * The CODE001 label contains a tab character, which toString prints as it is. The codes are
     * sparse, so CODE003 has ordinal 2.
     */
    CODE000(new UnsignedByte(0), "Nicht spezifiziert/unbestimmt"), CODE001(new UnsignedByte(1),
            "Linienbus\tim Stadtverkehr"), CODE003(new UnsignedByte(3), "Metro/U-Bahn/S-Bahn"), CODE004(
            new UnsignedByte(4), "Stra\u00dfenbahn/TRAM"), CODE010(new UnsignedByte(10), "ICE/highSpeedTrain"), CODE011(
            new UnsignedByte(11), "\u00dcberlandbus/Regionalbus"), CODE020(new UnsignedByte(20), "IC"), CODE029(
            new UnsignedByte(29), "Regionalexpress"), CODE030(new UnsignedByte(30), "Expressbus");

    /**
     * This default is overwritten in the constructor by each constant's own code.
     */
    public UnsignedByte code = new UnsignedByte();

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        code.value.write(buf);

    }

    private VehicleType(UnsignedByte code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }
}
