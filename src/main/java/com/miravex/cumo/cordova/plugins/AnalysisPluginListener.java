package com.miravex.cumo.cordova.plugins;

/**
 * Listener for requests of the analysis plugin.
 */
public interface AnalysisPluginListener {
    /**
     * Enumeration for supported analysis services
     */
    public enum TrackingService {
        /**
         * PIWIK is the only service, and Analysis passes it for "trackPiwikAction".
         */
        PIWIK
    }

    /**
     * Asks to track an action using the given service.
     * @param service The tracking service to be used.
     * @param action The action to track.
     */
	boolean onAnalysisTrackAction(TrackingService service, String action);
	/**
	 * Enable or disable tracking.
	 * @param enabled Should tracking be active or not?
	 */
    boolean onAnalysisSetTrackingActive(boolean enabled);
    /**
     * Returns if analysis tracking service is active or not
     * @return true if tracking is active
     */
    boolean onAnalysisIsTrackingActive();
}
