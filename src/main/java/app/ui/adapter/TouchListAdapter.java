package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import app.database.AppSettings;
import app.database.MapDownloadManager;

import java.util.List;

/**
 * Adapter used for directly displaying a list of items on the screen
 * 
 */
public abstract class TouchListAdapter extends BaseAdapter 
								    implements View.OnTouchListener {
	/** cached views */
	public View[] views;
	
	/** the views will inflate views from XML */
	public LayoutInflater inflater;
	
	/** this container stores the entries which will be displayed */
	public List<Object> items;
	
	/** the number of entries to be displayed */
	public int count = -1;
	
	/** the context we are working in */
	public Context context;
	
	/** access to settings */
    public AppSettings settings;
    
    /** access to the MapDownloadManager */
    public final MapDownloadManager callbacks;

	/** initialize the adapter with context, download manager and settings */
	public TouchListAdapter(Context context, MapDownloadManager callbacks, AppSettings settings) {
		// cache references to context, callbacks and settings
		this.context = context;
        this.settings = settings;
		this.callbacks = callbacks;
		
		// obtain the inflater from the current context for inflating XMLs
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/** simply return the cached number of entries */
	@Override
	public int getCount() {
		// count starts at -1 and is returned unchanged, so subclasses must set it together with
		// items.
		return count;
	}

	/** simply return the cached element for the given position */
	@Override
	public Object getItem(int position) {
		// Bounds come from count, not items.size(), so items must hold at least count entries.
		if (position < 0 || position > count-1) { 
			return null; 
		}
		return items.get(position);
	}

	/** item ids are not used, always 0 */
	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0L;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// allow triggering the long click,
		// for getting access to the clicked item
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The long click fires on touch down itself. Its result decides whether the rest of
			// the gesture is consumed.
			return v.performLongClick();
		}
		return false;
	}

}
