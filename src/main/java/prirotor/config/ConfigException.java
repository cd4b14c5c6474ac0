/*
 * Checked exception for binary config data that fails its header check and for required properties
 * that are absent.
 */
package prirotor.config;

public class ConfigException extends Exception {

    public ConfigException(final String message) {
        super(message);
    }
}
