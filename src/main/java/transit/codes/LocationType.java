/*
 * Maps each kind of location, from stops and stations to zones, areas, vehicles and administrative
 * units, to an UnsignedByte code with a bilingual label. The codes are sparse, skipping values
 * such as 5 to 10 and 212, and each constant name carries its code in three digits. write
 * serializes only the code, and toString shows the code and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum LocationType implements BinaryWritable {

    /**
     * A constant's position in the list is not its code: CODE011 has ordinal 5 but code 11, so
     * store and compare the code, not ordinal().
     */
    CODE000(new UnsignedByte(0), "Bushaltestelle (busStopStation )"), CODE001(new UnsignedByte(1),
            "U-Bahn- (Metro-)Station (metroStation)"), CODE002(new UnsignedByte(2), "Bahnhof / Eisenbahn (railwayStation)"), CODE003(
            new UnsignedByte(3), "Stra\u00dfenbahn- (TRAM-) Haltestelle (tramStopStation)"), CODE004(new UnsignedByte(4),
            "F\u00e4hrhafen (ferryPort)"), CODE011(new UnsignedByte(11), "Verkaufsstelle (salesoffice)."), CODE016(
            new UnsignedByte(16), "Gebiet (auch f\u00fcr Zone) (areaID)"), CODE017(new UnsignedByte(17),
            "Korridor (corridor)."), CODE200(new UnsignedByte(200),
            "Haltestelle allgemein f\u00fcr Haltestellen im Fahrplansinne, unabh\u00e4ngig vom Verkehrsmittel (stop independent from transportation means)."), CODE201(
            new UnsignedByte(201), "Massenpersonalisierer (mass personalizer)."), CODE202(new UnsignedByte(202),
            "areaList_ID"), CODE203(new UnsignedByte(203), "im Fahrzeug (inside the vehicle)."), CODE204(new UnsignedByte(
            204), "TouchPoint"), CODE205(new UnsignedByte(205), "im Fahrzeug der Linie (inside the vehicle of the line)."), CODE206(
            new UnsignedByte(206), "im Fahrzeug der Linie (inside the vehicle of the train number)."), CODE207(
            new UnsignedByte(207), "Teilzone (partial zone)."), CODE208(new UnsignedByte(208), "neutrale Zone (neutral zone)."), CODE209(
            new UnsignedByte(209), "Wabe (comb)."), CODE210(new UnsignedByte(210), "Gro\u00dfwabe (big comb)."), CODE211(
            new UnsignedByte(211), "Tarifpunkt (tariff point)."), CODE213(new UnsignedByte(213), "Im Fahrzeug der Haltestelle."), CODE214(
            new UnsignedByte(214), "Ereignisort (event location)."), CODE215(new UnsignedByte(215), "Ticketserver."), CODE251(
            new UnsignedByte(251), "Ortsteil (urban district)."), CODE252(new UnsignedByte(252),
            "Gemeinde / Gemeindekennziffer (community)"), CODE253(new UnsignedByte(253), "Kreis (district)."), CODE254(
            new UnsignedByte(254), "Land (country)."), CODE255(new UnsignedByte(255), "keine Angabe (no information).");

    /**
     * The default UnsignedByte is replaced in the constructor by the value passed for each
     * constant, so it never reaches write.
     */
    public UnsignedByte code = new UnsignedByte();

    public String message;

    private LocationType(UnsignedByte code, String message) {
        this.code = code;
        this.message = message;

    }

    @Override
    public void write(ByteBuffer buf) {
        // Delegates to the value held in code, so the label never reaches the buffer.
        code.value.write(buf);
    }

    @Override
    public String toString() {
        // Uses the shared PrintStyle.STYLE so these code enums all print the same way, and
        // getValue puts the plain number rather than the UnsignedByte object into the code field.
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }

}
