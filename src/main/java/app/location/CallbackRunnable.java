/*
 * Posted with a delay by LocationFinder when no recent fix is known; when it runs, it tells the
 * finder's current callback, if there is one, that no location is available.
 */
package app.location;

public class CallbackRunnable implements Runnable {
    public final LocationFinder.ProviderHandler finder;

    public CallbackRunnable(LocationFinder.ProviderHandler finder) {
        this.finder = finder;
    }

    @Override
    public void run() {
        if (finder.finder.listener != null) {
            finder.finder.listener.onLocationUnavailable();
        }
    }
}
