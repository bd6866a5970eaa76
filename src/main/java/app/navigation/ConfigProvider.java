/*
 * Lets a holder hand its CordovaConfigContext to callers that need it.
 */
package app.navigation;

public interface ConfigProvider {
    CordovaConfigContext getConfig();
}
