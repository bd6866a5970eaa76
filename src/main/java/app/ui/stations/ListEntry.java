package app.ui.stations;

import app.database.StopInfo;
import app.support.Labels;

/** data object for listing entries */
public class ListEntry {
	/** id (only for displayed stations) */
	public final String id;
	
	/** entry type code */
	public final int code;
	
	/** displayed name */
	public final String name;
	
	/** NULL for entries constructed locally */
	public final StopInfo source;
	
	/** label depending on the stop type, NULL for entries constructed locally */
	public final String label;

	/** constructor for proxying a stop point object */
	public ListEntry(StopInfo prevEntry) {
		this.id = prevEntry.stopId;
		this.code = 1;
		this.name = prevEntry.name;
		// Types 0–3 map to fixed labels. Type 6 and unknown types pick the station label when an
		// id exists, else the address label.
		switch (prevEntry.type) {
		case 0:
			this.label = Labels.stationLabel;	break;
		case 1:
			this.label = Labels.tariffAreaLabel;break;
		case 2:
			this.label = Labels.addressLabel;	break;
		case 3:
			this.label = Labels.poiLabel;		break;
		case 6:	default:	
			this.label = this.id != null ? Labels.stationLabel : Labels.addressLabel;
		}
		this.source = prevEntry;
	}

	/** constructor for proxying a controlling object */
	public ListEntry(String id, int type, String label, String desc) {
		this.id = id;
		this.code = type;
		this.name = label;
		this.label = null;
		this.source = null;
	}
}
