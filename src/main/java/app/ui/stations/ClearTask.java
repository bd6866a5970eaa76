package app.ui.stations;

import com.miravex.cumo.basislib.stationselector.AbstractStationSelectorFragment;

/**
 * A task that starts the search of the selector and clears
 * the selector's pending task reference.
 * 
 */
public class ClearTask implements Runnable {
	/** handle to selector instance */
	public final AbstractStationSelectorFragment.SearchHandler selector;

	/** run the task and start the search */
	@Override
	public void run() {
		// Search runs first, so pendingRunnable still refers to this task while startSearch executes.
		selector.startSearch();
		selector.pendingRunnable = null;
	}

	/** the task requires a handle to the selector */
	public ClearTask(AbstractStationSelectorFragment.SearchHandler selector) {
		this.selector = selector;
	}
}
