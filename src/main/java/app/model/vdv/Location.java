/*
 * Describes a location as a type code, a number and the organisation number of its domain, and
 * reads or writes these three in that order. read parses the type code, looks it up among the
 * LocationType constants, and only then parses the number and the domain. An unknown code ends the
 * read with an exception. A new instance defaults to CODE255, an empty number and an empty
 * organisation number.
 */
package app.model.vdv;

import protocol.fields.UnsignedByte;
import protocol.fields.WrappedMediumNumber;
import transit.codes.LocationType;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class Location implements BinaryWritable {
	public LocationType ortTyp = LocationType.CODE255;
	public WrappedMediumNumber ortNumer = new WrappedMediumNumber();
	public OrgaNumber ortDomaeneID = new OrgaNumber();

	public static Location read(ByteBuffer buffer) {
		Location location = new Location();
		// The type code is parsed first, because it comes first in the format that write produces.
		UnsignedByte ortNumber = UnsignedByte.parse(buffer);
		boolean found = false;
		// Scans LocationType.values() and compares each constant's code with the parsed byte using
		// equals. The first matching constant wins, and the loop stops there.
		for (LocationType locationType : LocationType.values()) {
			if (locationType.code.equals(ortNumber)) {
				location.ortTyp = locationType;
				// The number and the domain are parsed only in the matching branch, so after an
				// unknown code nothing beyond the type code is read.
				location.ortNumer = WrappedMediumNumber.parse(buffer);
				location.ortDomaeneID = OrgaNumber.read(buffer);
				found = true;
				break;
			}
		}
		if (!found) {
			// The message embeds the parsed code through its toString.
			throw new IllegalArgumentException("There is no enum for value[" + ortNumber + "].");
		}
		return location;
	}

	public void write(ByteBuffer buffer) {
		// The type is written through its code's value, the same code that read matches against.
		this.ortTyp.code.value.write(buffer);
		this.ortNumer.value.data.write(buffer);
		this.ortDomaeneID.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(getClass() == obj.getClass()))
			return false;

		Location other = (Location)obj;
		// Compares the domain, then the number, then the type; any mismatch returns false at once.
		OrgaNumber localDomaeneID = this.ortDomaeneID;
		OrgaNumber otherDomaeneID = other.ortDomaeneID;
		if (localDomaeneID == null) {
			if (otherDomaeneID != null)
				return false;
		} else if (!localDomaeneID.equals(otherDomaeneID))
			return false;

		WrappedMediumNumber localOrtNumer = this.ortNumer;
		WrappedMediumNumber otherOrtNumer = other.ortNumer;
		if (localOrtNumer == null) {
			if (otherOrtNumer != null)
				return false;
		} else if (!localOrtNumer.equals(otherOrtNumer))
			return false;

		LocationType localOrtTyp = this.ortTyp;
		LocationType otherOrtTyp = other.ortTyp;
		if (localOrtTyp == null) {
			if (otherOrtTyp != null)
				return false;
		} else if (!localOrtTyp.equals(otherOrtTyp))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		OrgaNumber localDomaeneID = this.ortDomaeneID;

		// With domain, number and type hashes of 1, 2 and 3, the result is ((31 + 1) * 31 + 2) *
		// 31 + 3 = 30817.
		int hash = prime * result + (localDomaeneID == null ? 0 : localDomaeneID.hashCode());

		WrappedMediumNumber localOrtNumer = this.ortNumer;

		hash = prime * hash + (localOrtNumer == null ? 0 : localOrtNumer.hashCode());

		LocationType localOrtTyp = this.ortTyp;

		hash = prime * hash + (localOrtTyp == null ? 0 : localOrtTyp.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("ortTyp", this.ortTyp);
		localToStringBuilder.append("ortNumer", this.ortNumer);
		localToStringBuilder.append("ortDomaeneID", this.ortDomaeneID);
		return localToStringBuilder.toString();
	}
}
