package app.card.directory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardApplicationTest {

    @Test
    public void encodedApplicationWithLongFormLengthReadsBack() {
        CardApplication application = new CardApplication();
        for (int i = 0; i < 8; i++) {
            app.ber.transaction.DirectoryEntry permission = new app.ber.transaction.DirectoryEntry();
            permission.systemSpecificDirectory.separateDataPart.bytes[0] = (byte) (0x80 + i);
            application.permissions.add(permission);
        }

        byte[] encoded = application.toTlv().toBytes();

        assertEquals("two-byte length form", (byte) 0x82, encoded[1]);
        assertEquals(application, CardApplication.parse(encoded));
    }
}
