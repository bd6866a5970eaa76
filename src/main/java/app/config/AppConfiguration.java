package app.config;

/**
 * The app's configuration that the Application provides (ServiceUrlConfig).
 */
public interface AppConfiguration {
}
