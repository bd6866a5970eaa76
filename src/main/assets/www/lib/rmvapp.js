/*
 * The app's script for the pages of its web page screen (RMVWebFragment), in its plainest form:
 * the rmvappJS object that the app fills after this script (scheme, hafasFunctionName, openapiUrl).
 * The web app's own scripts are not part of these sources.
 */
var rmvappJS = window.rmvappJS || {};
