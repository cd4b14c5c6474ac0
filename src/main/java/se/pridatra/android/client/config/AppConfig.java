package se.pridatra.android.client.config;

/**
 * Build-time switches of the client. All are off in a release build.
 */
public class AppConfig {

	/**
	 * Debug behaviour and extra checks in the screens and the map engine.
	 */
	public static boolean debug = false;

	/**
	 * Info and warning output of the platform logger, and the dump of system properties at start.
	 */
	public static boolean debugLogging = false;

	/**
	 * Per-frame logging of the guidance view.
	 */
	public static boolean logEnabled = false;

	/**
	 * Frame timing of the guidance view.
	 */
	public static boolean profileEnabled = false;

	/**
	 * Sends the debug MSISDN header with each request.
	 */
	public static boolean useMsisdnHeader = false;
}
