package com.miravex.cumo.cordova.plugins;

/**
 * Implementation is empty. No methods needed so far.
 */
public interface AnalysisPluginResultListener {
}
