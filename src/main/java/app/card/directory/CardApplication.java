/*
 * Turns one card application, a TLV tree under tag e0, into seven public fields and back again.
 * parse unwraps the outer TLV and, for each of the six single sections, requires exactly one child
 * with that section's tag. It then reads the section's fields from a big-endian buffer in the
 * order they are stored. The permission entries may occur any number of times, including none.
 * toTlv writes the six sections in a fixed order and appends the permissions after them, while
 * equals and hashCode cover the same seven fields.
 */
package app.card.directory;

import app.ber.transaction.SeparateDataPointer;
import app.encoding.PrintStyle;
import de.sydetra.s_chip.common.util.codec.HexCodec;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;
import app.encoding.tlv.TlvTag;
import app.model.orga.OrgaNumber;
import app.model.vdv.AppInstance;
import app.model.vdv.Product;
import app.model.vdv.ValuePair;
import protocol.fields.ByteArray;
import protocol.fields.ByteField;
import protocol.fields.WrappedUnsignedByte;
import protocol.fields.VersionField;
import protocol.fields.WrappedIntegerField;
import protocol.fields.WrappedShortNumber;
import transit.codes.MediumStatus;
import transit.codes.TransactionType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Auf Kundenkarte gespeicherte Applikation.
 */
public final class CardApplication implements Encodable {
    /**
     * Tag of the outer TLV. parse rejects input whose top-level tag differs, and toTlv writes
     * every element under it.
     */
    public static final TlvTag TAG = TlvTag.of("e0");

    /** Allgemeine Applikationsdaten */
    public DirectoryEntry applicationData;

    /** Applikationslogbuch. */
    public AppLogbookEntry applicationLog;

    /** Kundendaten. */
    public SystemDirectoryPart customerData;

    /** WES-Daten. */
    public WesDirectoryEntry wesData;

    /** Letzte Transaktion. */
    public LastTransaction lastTransaction;

    /** Priorit채ten. */
    public Priorities priorities;

    /** Berechtigungen. */
    public List<app.ber.transaction.DirectoryEntry> permissions;

    /**
     * Every field starts non-null: each section is an empty default object and the permission list
     * is empty and mutable. That lets toTlv and toString run on an instance that was never parsed.
     */
    public CardApplication() {
        this.applicationData = new DirectoryEntry();
        this.applicationLog = new AppLogbookEntry();
        this.customerData = new SystemDirectoryPart();
        this.wesData = new WesDirectoryEntry();
        this.lastTransaction = new LastTransaction();
        this.priorities = new Priorities();
        this.permissions = new ArrayList<>();
    }

    /**
     * Reads the whole application from raw bytes. A mandatory section that is missing or occurs
     * twice ends the parse with IllegalArgumentException naming its tag. Fields inside a section
     * are read by position, and no check of the remaining bytes follows, so bytes beyond a
     * section's layout are ignored. The new instance is returned only after every section has been
     * read, and nothing is kept from a parse that throws.
     */
    public static CardApplication parse(byte[] data) {
        final Tlv tag = Tlv.parse(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN),
                                 TAG);
        // Tlv.parse is given the expected tag, yet the tag actually found is compared again here,
        // so a different outer tag is reported with both values.
        if (!tag.tag.equals(TAG)) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Required TAG is %s but %s has been found.", TAG.toString(), tag.tag));
        }
        final TlvContainer buffer = tag.children;
        CardApplication rc = new CardApplication();

        // The general directory entry is a constructed TLV. Its children hold the system part, the
        // static AppInstanceInfo and the dynamic AppStatusRecord, and each of the last two is
        // looked up by its own tag.
        ArrayList<Tlv> directoryEntryList = (ArrayList<Tlv>) buffer.findAll(DirectoryEntry.TAG);
        if (directoryEntryList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", buffer, DirectoryEntry.TAG));
        } else if (1 < directoryEntryList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", DirectoryEntry.TAG));
        }
        TlvContainer directoryEntryBuffer = directoryEntryList.get(0).children;
        DirectoryEntry directoryEntry = new DirectoryEntry();
        // The system part is read from the child container as a whole, before the two tagged parts
        // are looked up.
        directoryEntry.systemPart = SeparateDataPointer.fromTlv(directoryEntryBuffer);
        ArrayList<Tlv> appInstanceInfoList = (ArrayList<Tlv>) directoryEntryBuffer.findAll(AppInstanceInfo.TAG);
        if (appInstanceInfoList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", directoryEntryBuffer, AppInstanceInfo.TAG));
        } else if (1 < appInstanceInfoList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", AppInstanceInfo.TAG));
        }
        Tlv appInstanceInfoTlv = appInstanceInfoList.get(0);
        // Repeats the tag check on the element that findAll returned. The same guard recurs for
        // each primitive section below.
        if (!AppInstanceInfo.TAG.equals(appInstanceInfoTlv.tag)) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given tag[%s] is not [%s].", appInstanceInfoTlv.tag, AppInstanceInfo.TAG));
        }
        // Static part layout, read in this order: instance number, organisation number, version,
        // validity start, validity end.
        ByteBuffer appInstanceInfoBuffer = ByteBuffer.wrap(appInstanceInfoTlv.value).order(ByteOrder.BIG_ENDIAN);
        AppInstanceInfo appInstanceInfo = new AppInstanceInfo();
        AppInstance instance = new AppInstance();
        instance.nmAppInstanznummer = WrappedIntegerField.parse(appInstanceInfoBuffer);
        instance.organisationsNummer = OrgaNumber.read(appInstanceInfoBuffer);
        appInstanceInfo.instanceId = instance;
        // The version is read into the field's own byte array, and only its first byte is then
        // inspected.
        VersionField appVersion = new VersionField();
        appVersion.value.read(appInstanceInfoBuffer);
        byte[] version_bytes = appVersion.value.bytes;
        // The first byte carries the major number in the high nibble and the minor number in the
        // low nibble. The byte is sign-extended before the shift, so a first byte of 0x80 or more
        // yields a negative major and is rejected below. For example 0x9A gives -7 and throws,
        // while 0x12 gives major 1 and minor 2 and passes.
        byte major_version = (byte) (version_bytes[0] >> 4);
        byte minor_version = (byte) (version_bytes[0] & 0x0f);
        if ((major_version < 0 || ((major_version > 15))) || (minor_version < 0 || ((minor_version > 15)))) {
            throw new IllegalArgumentException(String.format("ByteArray [%s] is not in range.", HexCodec.encode(version_bytes)));
        }
        appInstanceInfo.appVersion = appVersion;
        // Validity start and end follow the version, so the version must be consumed first even
        // though it is only checked.
        appInstanceInfo.validFrom = ByteField.parse(appInstanceInfoBuffer);
        appInstanceInfo.validTo = ByteField.parse(appInstanceInfoBuffer);
        directoryEntry.staticPart = appInstanceInfo;
        ArrayList<Tlv> appInfoList = (ArrayList<Tlv>) directoryEntryBuffer.findAll(AppStatusRecord.TAG);
        if (appInfoList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", directoryEntryBuffer, AppStatusRecord.TAG));
        } else if (1 < appInfoList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", AppStatusRecord.TAG));
        }
        Tlv appInfoTlv = appInfoList.get(0);
        if (!AppStatusRecord.TAG.equals(appInfoTlv.tag)) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given tag[%s] is not [%s].", appInfoTlv.tag, AppStatusRecord.TAG));
        }
        // Dynamic part layout: a MediumStatus code followed by an unsigned synchronisation number.
        ByteBuffer appInfoBuffer = ByteBuffer.wrap(appInfoTlv.value).order(ByteOrder.BIG_ENDIAN);
        AppStatusRecord appStatusRecord = new AppStatusRecord();
        appStatusRecord.statusCode = MediumStatus.read(appInfoBuffer);
        appStatusRecord.syncNumber = WrappedUnsignedByte.parse(appInfoBuffer);
        directoryEntry.dynamicPart = appStatusRecord;
        rc.applicationData = directoryEntry;

        // The logbook entry is constructed like the directory entry. It consists of a system part
        // read from its children plus exactly one AppSequenceNumber child.
        ArrayList<Tlv> logbookEntryList = (ArrayList<Tlv>) buffer.findAll(AppLogbookEntry.TAG);
        if (logbookEntryList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", buffer, AppLogbookEntry.TAG));
        } else if (1 < logbookEntryList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", AppLogbookEntry.TAG));
        }
        TlvContainer logbookEntryBuffer = logbookEntryList.get(0).children;
        AppLogbookEntry logbookEntry = new AppLogbookEntry();
        SeparateDataPointer systemPart = SeparateDataPointer.fromTlv(logbookEntryBuffer);
        logbookEntry.systemPart = systemPart;
        ArrayList<Tlv> sequenceNumberList = (ArrayList<Tlv>) logbookEntryBuffer.findAll(AppSequenceNumber.TAG);
        if (sequenceNumberList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", logbookEntryBuffer, AppSequenceNumber.TAG));
        } else if (1 < sequenceNumberList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", AppSequenceNumber.TAG));
        }
        Tlv sequenceNumberTlv = sequenceNumberList.get(0);
        ByteBuffer sequenceNumberBuffer = ByteBuffer.wrap(sequenceNumberTlv.value).order(ByteOrder.BIG_ENDIAN);
        AppSequenceNumber logbookStaticPart = new AppSequenceNumber();
        // Only the leading unsigned sequence number is read from that child's value.
        logbookStaticPart.sequenceNumber = WrappedUnsignedByte.parse(sequenceNumberBuffer);
        logbookEntry.logbookStaticPart = logbookStaticPart;
        rc.applicationLog = logbookEntry;

        // Customer data consists of a system part only, and no further child is looked up here.
        ArrayList<Tlv> customerDataList = (ArrayList<Tlv>) buffer.findAll(SystemDirectoryPart.TAG);
        if (customerDataList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", buffer, SystemDirectoryPart.TAG));
        } else if (1 < customerDataList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", SystemDirectoryPart.TAG));
        }
        Tlv customerDataTlv = customerDataList.get(0);
        TlvContainer customerDataBuffer = customerDataTlv.children;
        SystemDirectoryPart customerDataEntry = new SystemDirectoryPart();
        SeparateDataPointer customerDataSystemInfo = SeparateDataPointer.fromTlv(customerDataBuffer);
        customerDataEntry.systemPart = customerDataSystemInfo;
        rc.customerData = customerDataEntry;

        // The WES entry must be present, but its length may be zero; see the check below.
        ArrayList<Tlv> wesDataList = (ArrayList<Tlv>) buffer.findAll(WesDirectoryEntry.TAG);
        if (wesDataList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", buffer, WesDirectoryEntry.TAG));
        } else if (1 < wesDataList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", WesDirectoryEntry.TAG));
        }
        // The child container is taken before the length check, but it is only used when the entry
        // has content.
        TlvContainer wesDataBuffer = wesDataList.get(0).children;
        WesDirectoryEntry wesData = new WesDirectoryEntry();
        // An empty WES entry stays at its defaults
        if (0 < wesDataList.get(0).length.value) {
            SeparateDataPointer wesData2 = SeparateDataPointer.fromTlv(wesDataBuffer);
            wesData.systemPart = wesData2;
            // Once content is present, WesInfo and WesStatus both become mandatory and unique,
            // exactly like the parts of the directory entry.
            ArrayList<Tlv> wesInfoList = (ArrayList<Tlv>) wesDataBuffer.findAll(WesInfo.TAG);
            if (wesInfoList.isEmpty()) {
                throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", wesDataBuffer, WesInfo.TAG));
            } else if (1 < wesInfoList.size()) {
                throw new IllegalArgumentException(String.format("More than one element of %s found.", WesInfo.TAG));
            }
            Tlv wesInfoTlv = wesInfoList.get(0);
            if (!WesInfo.TAG.equals(wesInfoTlv.tag)) {
                throw new IllegalArgumentException(String.format("Cannot create instance. Given tag[%s] is not [%s].", wesInfoTlv.tag, WesInfo.TAG));
            }
            // WesInfo layout, in this order: WES id as an integer plus organisation number,
            // product as a short number plus organisation number, key organisation as a short
            // number, then validity start and end.
            ByteBuffer wesInfoBuffer = ByteBuffer.wrap(wesInfoTlv.value).order(ByteOrder.BIG_ENDIAN);
            WesInfo wesInfo = new WesInfo();
            ValuePair wesId = new ValuePair();
            wesId.first = WrappedIntegerField.parse(wesInfoBuffer);
            wesId.second = OrgaNumber.read(wesInfoBuffer);
            wesInfo.wesId = wesId;
            Product wesProductId = new Product();
            wesProductId.produktNummer = WrappedShortNumber.parse(wesInfoBuffer);
            wesProductId.pvID = OrgaNumber.read(wesInfoBuffer);
            wesInfo.wesProductId = wesProductId;
            wesInfo.wesKeyOrgId = WrappedShortNumber.parse(wesInfoBuffer);
            wesInfo.validFrom = ByteField.parse(wesInfoBuffer);
            wesInfo.validTo = ByteField.parse(wesInfoBuffer);
            wesData.staticPart = wesInfo;

            ArrayList<Tlv> wesStatusList = (ArrayList<Tlv>) wesDataBuffer.findAll(WesStatus.TAG);
            if (wesStatusList.isEmpty()) {
                throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", wesDataBuffer, WesStatus.TAG));
            } else if (1 < wesStatusList.size()) {
                throw new IllegalArgumentException(String.format("More than one element of %s found.", WesStatus.TAG));
            }
            Tlv wesStatusTlv = wesStatusList.get(0);
            if (!WesStatus.TAG.equals(wesStatusTlv.tag)) {
                throw new IllegalArgumentException(String.format("Cannot create instance. Given tag[%s] is not [%s].", wesStatusTlv.tag, WesStatus.TAG));
            }
            WesStatus wesStatus = new WesStatus();
            ByteBuffer wesStatusBuffer = ByteBuffer.wrap(wesStatusTlv.value).order(ByteOrder.BIG_ENDIAN);
            // WesStatus mirrors AppStatusRecord, with a status code followed by an unsigned
            // synchronisation number.
            wesStatus.wesStatus = MediumStatus.read(wesStatusBuffer);
            wesStatus.syncNumber = WrappedUnsignedByte.parse(wesStatusBuffer);
            wesData.dynamicPart = wesStatus;
        }
        rc.wesData = wesData;

        // The last transaction is a primitive TLV, and its value is decoded directly without any
        // child TLVs.
        ArrayList<Tlv> lastTransactionList = (ArrayList<Tlv>) buffer.findAll(LastTransaction.TAG);
        if (lastTransactionList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", buffer, LastTransaction.TAG));
        } else if (1 < lastTransactionList.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", LastTransaction.TAG));
        }
        Tlv lastTransactionTlv = lastTransactionList.get(0);
        if (!LastTransaction.TAG.equals(lastTransactionTlv.tag)) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given tag[%s] is not [%s].", lastTransactionTlv.tag, LastTransaction.TAG));
        }
        LastTransaction lastTransaction = new LastTransaction();
        ByteBuffer lastTransactionBuffer = ByteBuffer.wrap(lastTransactionTlv.value).order(ByteOrder.BIG_ENDIAN);
        // The type code is consumed first, and the pointer bytes follow it in the same buffer.
        lastTransaction.transactionType = TransactionType.read(lastTransactionBuffer);
        // Copies the next bytes into dataPointer's existing array in place, as many bytes as that
        // array holds. A value too short for it makes get throw BufferUnderflowException, and any
        // extra bytes are ignored.
        lastTransactionBuffer.get(lastTransaction.dataPointer.bytes);
        rc.lastTransaction = lastTransaction;

        // The priority TLV must be present exactly once, but its value may hold any number of
        // pointers.
        ArrayList<Tlv> listPriorities = (ArrayList<Tlv>) buffer.findAll(Priorities.TAG);
        if (listPriorities.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given TLV list[%s] does not contain tag [%s].", buffer, Priorities.TAG));
        } else if (1 < listPriorities.size()) {
            throw new IllegalArgumentException(String.format("More than one element of %s found.", Priorities.TAG));
        }
        Tlv prioritiesTlv = listPriorities.get(0);
        if (!Priorities.TAG.equals(prioritiesTlv.tag)) {
            throw new IllegalArgumentException(String.format("Cannot create instance. Given tag[%s] is not [%s].", prioritiesTlv.tag, Priorities.TAG));
        }
        Priorities prio = new Priorities();
        ByteBuffer prioritiesBuffer = ByteBuffer.wrap(prioritiesTlv.value).order(ByteOrder.BIG_ENDIAN);
        // The value is split into consecutive pointers, each as long as a new ByteArray(1). An
        // empty value gives an empty list. A length that is not a multiple of that size makes the
        // last get throw BufferUnderflowException.
        while (prioritiesBuffer.hasRemaining()) {
            ByteArray pointer = new ByteArray(1);
            prioritiesBuffer.get(pointer.bytes);
            prio.entries.add(pointer);
        }
        rc.priorities = prio;

        // Permissions are optional. If none are found the list stays empty, and when there are
        // several they are kept in the order findAll returns them.
        ArrayList<Tlv> tlvPermissions = (ArrayList<Tlv>) buffer.findAll(app.ber.transaction.DirectoryEntry.TAG);
        for (Tlv permission : tlvPermissions) {
            // A zero-length permission TLV is skipped rather than decoded, so it does not reach
            // the list and toTlv does not write it back.
            if (0 < permission.length.value) {
                rc.permissions.add(app.ber.transaction.DirectoryEntry.fromTlv(permission));
            }
        }

        return rc;
    }

    /**
     * Encodes the six single sections in a fixed order and places all permissions last, in list
     * order.
     */
    @Override
    public Tlv toTlv() {
        List<Encodable> elements = new ArrayList<>();
        // Allgemeine Applikationsdaten
        elements.add(applicationData);
        // Applikationslogbuch
        elements.add(applicationLog);
        // Kundendaten
        elements.add(customerData);
        // WES-Daten
        elements.add(wesData);
        // Letzte Transaktion
        elements.add(lastTransaction);
        // Priorit채ten
        elements.add(priorities);
        // Berechtigungen
        elements.addAll(permissions);

        // toArray with a zero-length array lets the list allocate an array of the right size and
        // type.
        return Tlv.build(TAG, elements.toArray(new Encodable[0]));
    }

    /**
     * 
     * @param obj
     *            Objekt, mit dem der Vergleich durchgef체hrt werden soll.
     * @return <code>true</code> bei Gleichheit, sonst <code>false</code>.
     */
    @Override
    public boolean equals(final Object obj) {
        // Compares all seven fields, and each comparison is null-safe; the field order only
        // decides which mismatch returns first. Permissions are compared as lists, so the same
        // entries in a different order are unequal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CardApplication)) {
            return false;
        }
        CardApplication other = (CardApplication) obj;
        if (lastTransaction == null) {
            if (other.lastTransaction != null) {
                return false;
            }
        } else if (!lastTransaction.equals(other.lastTransaction)) {
            return false;
        }
        if (priorities == null) {
            if (other.priorities != null) {
                return false;
            }
        } else if (!priorities.equals(other.priorities)) {
            return false;
        }
        if (permissions == null) {
            if (other.permissions != null) {
                return false;
            }
        } else if (!permissions.equals(other.permissions)) {
            return false;
        }
        if (applicationData == null) {
            if (other.applicationData != null) {
                return false;
            }
        } else if (!applicationData.equals(other.applicationData)) {
            return false;
        }
        if (applicationLog == null) {
            if (other.applicationLog != null) {
                return false;
            }
        } else if (!applicationLog.equals(other.applicationLog)) {
            return false;
        }
        if (customerData == null) {
            if (other.customerData != null) {
                return false;
            }
        } else if (!customerData.equals(other.customerData)) {
            return false;
        }
        if (wesData == null) {
            if (other.wesData != null) {
                return false;
            }
        } else if (!wesData.equals(other.wesData)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same seven fields as equals, with a null field contributing 0, so equal
     * instances get equal hashes. Worked example: with all seven fields null, result becomes 31^7
     * = 27512614111, which wraps in int arithmetic to 1742810335.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lastTransaction == null) ? 0 : lastTransaction.hashCode());
        result = prime * result + ((priorities == null) ? 0 : priorities.hashCode());
        result = prime * result + ((permissions == null) ? 0 : permissions.hashCode());
        result = prime * result + ((applicationData == null) ? 0 : applicationData.hashCode());
        result = prime * result + ((applicationLog == null) ? 0 : applicationLog.hashCode());
        result = prime * result + ((customerData == null) ? 0 : customerData.hashCode());
        result = prime * result + ((wesData == null) ? 0 : wesData.hashCode());
        return result;
    }

    /**
     * Lists the six sections under German labels, then one "Berechtigung" entry per permission in
     * list order, so the label repeats when there are several. The last transaction is appended as
     * its own toString text.
     */
    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);

        builder.append("Verzeichniseintrag Applikationsdaten", applicationData);
        builder.append("Verzeichniseintrag Applikationslogbuch", applicationLog);
        builder.append("Verzeichniseintrag Kundendaten", customerData);
        builder.append("Verzeichniseintrag WES", wesData);
        builder.append("Letzte Transaktion", lastTransaction.toString());
        builder.append("Prioritaeten", priorities);
        for (app.ber.transaction.DirectoryEntry entry : permissions) {
            builder.append("Berechtigung", entry);
        }

        return builder.toString();
    }
}
