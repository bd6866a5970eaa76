/*
 * Builds the app's two network clients once each and refreshes them on every getter call with
 * current session data. Creation reads config and clientId, so both must be set before the first
 * getter call. getUrl resolves a backend address, preferring a non-empty stored override when the
 * session enables overrides, and GatewayClient reaches it through the static instance.
 */
package app.net;

import android.content.Context;

import app.database.AppSession;
import app.database.UserSession;
import app.device.AppLanguage;
import app.support.BackendType;
import app.support.StringUtils;

import java.util.Properties;

public final class ApiManager {

    /**
     * GatewayClient.getGatewayUrl calls through this field, so it must be assigned before any
     * gateway request is sent.
     */
    public static ApiManager instance;

    public Context context;
    public GatewayClient gatewayClient;
    public ApiClient apiClient;
    /**
     * getUrl returns null while this is unset, and both getters read it without a check when they
     * first create a client.
     */
    public ClientConfig config;
    public String clientId;

    public ApiManager(Context context) {
        this.context = context;
    }

    public GatewayClient getGatewayClient() {
        if (this.gatewayClient == null) {
            this.gatewayClient = new GatewayClient(String.valueOf(this.config.versionCode), this.config.channel, this.config.appId, this.clientId);
            // Screen width and density are read only at creation, so later display changes do not
            // reach an existing client.
            int screenWidth = AppLanguage.getScreenWidth(this.context);
            int densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;
            GatewayClient gatewayClient = this.gatewayClient;
            gatewayClient.screenWidth = screenWidth;
            gatewayClient.densityDpi = densityDpi;
        }
        // User fields are copied on every call when the session has a non-empty user id.
        // Otherwise they are cleared on the client.
        UserSession userSession = AppSession.instance.getAccount(false);
        if (userSession.userId != null && userSession.userId.length() > 0) {
            this.gatewayClient.userName = userSession.userName;
            this.gatewayClient.userId = userSession.userId;
            this.gatewayClient.token = userSession.accessToken;
        } else {
            this.gatewayClient.userName = null;
            this.gatewayClient.userId = null;
            this.gatewayClient.token = null;
        }
        return this.gatewayClient;
    }

    public ApiClient getApiClient() {
        if (this.apiClient == null) {
            this.apiClient = new ApiClient(this.context);
            this.apiClient.channelId = this.config.channel;
            this.apiClient.baseUrl = this.config.serverUrl;
            this.apiClient.userAgent = AppSession.instance.userAgent;
            this.apiClient.clientId = this.clientId;
            this.apiClient.appVersion = String.valueOf(this.config.versionCode);
            int screenWidth = AppLanguage.getScreenWidth(this.context);
            int densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;
            ApiClient apiClient = this.apiClient;
            apiClient.displayWidth = screenWidth;
            apiClient.displayHeight = densityDpi;
        }
        this.apiClient.acceptLanguage = AppLanguage.getLanguage();
        // Replaces the creation-time serverUrl on every call with the OPEN_API endpoint or its
        // stored override, which may be null.
        this.apiClient.baseUrl = getUrl(BackendType.OPEN_API);
        UserSession userSession = AppSession.instance.getAccount(false);
        // Empty session values become null, so the client never carries a blank id or token.
        this.apiClient.accountId = StringUtils.isEmpty(userSession.userId) ? null : userSession.userId;
        this.apiClient.accessToken = StringUtils.isEmpty(userSession.accessToken) ? null : userSession.accessToken;
        return this.apiClient;
    }

    public String getUrl(BackendType backendType) {
        ClientConfig clientConfig = this.config;
        if (clientConfig != null) {
            AppSession session = AppSession.instance;
            Properties properties = session.config;
            // With overrides on, a non-empty stored value under the backend type's key wins; an
            // empty or missing one falls back to the config map.
            if (session.isEndpointOverrideEnabled()) {
                String url = AppSession.instance.storage.getPlain(backendType.getKey());
                if (!StringUtils.isEmpty(url)) {
                    return url;
                }
            }
            // Null when the config map has no entry for this backend type.
            return clientConfig.endpoints.get(backendType);
        }
        return null;
    }
}
