package app.ui.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import app.database.StopInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used for directly displaying a list of code-name 
 * entries on the screen
 * 
 */
@SuppressWarnings("synthetic-access")
public abstract class ListEntryAdapter extends BaseAdapter {
	/** the context we are working in */
	public Context context;
	
	/** the views will inflate views from XML */
	public LayoutInflater inflater;
	
	/** this container will store the entries which will be displayed */
	public ArrayList<ListEntry> entries = new ArrayList<ListEntry>();

	/** initialize the adapter with the context and optional fixed entries */
	public ListEntryAdapter(Context context, boolean showLocation, boolean showQuickbeTicket) {
		// cache reference to the context
		this.context = context;
		
		// obtain the inflater from the current context for inflating XMLs
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Fixed entries come first, with code 3 for location and 7 for the ticket shortcut, both
		// with id "0".
		if (showLocation) {
			entries.add(new ListEntry("0", 3, null,null));
		}
		if (showQuickbeTicket) {
			entries.add(new ListEntry("0", 7, null,null));
		}
	}
	
	/** add the provided entries */
	public ListEntryAdapter addAllEntries(ArrayList<ListEntry> entries, String title) {
		// title is not used. A null list throws NullPointerException.
		this.entries.addAll(entries);
		return this;
	}
	
	/** append the given stations to the internal adapter list  */
	public ListEntryAdapter addStations(
			List<StopInfo> stations, String sepTitle,
			boolean addStations, 
			boolean addAddresses, 
			boolean addOther
	) {
		// NULL-safe assignment
		final StopInfo[] entries = (stations != null) 
			? stations.toArray(new StopInfo[stations.size()]) : new StopInfo[0];
		
		// only add a separator for non null titles
		if (sepTitle != null) {
			// Separators use code 0 and id "0".
			this.entries.add(new ListEntry("0", 0, sepTitle, null));
		}
		int remaining = entries.length;
		for (int kk = 0, max = entries.length; kk < max; ++kk) {
			final StopInfo sp = entries[kk];
			final int sptype = sp.type;
			// Type 1 is filtered by addStations, and types 2, 3 and 6 by addAddresses. Every other
			// type is always added.
			switch (sptype) {
			case 1:
				if (!addStations)
					continue;
				break;
			case 2: case 3: case 6:
				if (!addAddresses)
					continue;	
				break;	
			default:
				break;
			}
			this.entries.add(new ListEntry(sp));
			
			if (--remaining < 0) {
				break;
			}
		}
		
		return this;
	}
	

	/** simply drop all entries */
	public void clearEntries() {
		if (entries != null) entries.clear();
		// Observers are told both that the data changed and that it is now invalid.
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	/** simply drop all entries */
	@Override
	public void finalize() {
		clearEntries();
	}
	

	/** simply return the cached number of entries */
	@Override
	public int getCount() {
		return entries.size();
	}

	/** simply return the cached element for the given position */
	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if (position < 0 || position > getCount()-1) { 
			return null; 
		}
		return entries.get(position);
	}

	/** item ids are not used, always 0 */
	@Override
	public long getItemId(int position) {
		final ListEntry data = (ListEntry) getItem(position);
		return 0L;
	}
}
