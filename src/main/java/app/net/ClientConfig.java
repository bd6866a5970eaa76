/*
 * Plain holder of client settings; endpoints maps each backend type to its default address and
 * starts empty.
 */
package app.net;

import app.support.BackendType;

import java.util.HashMap;
import java.util.Map;

public class ClientConfig {
    public String serverUrl;
    public String channel;
    public String appId;
    public String apiKey;
    public int versionCode;
    public String platform;
    public Map<BackendType, String> endpoints;

    public ClientConfig() {
        this.endpoints = new HashMap(8);
    }
}
