package prirotor.config;

/**
 * A class designed to make it clear where the exception comes from... 
 * Conditions that are not runtime exceptions but are still supposed
 * to be fatal include wrong configuration data. 
 */
public final class ConfigException2 extends Exception {
    /**
     * Thrown for configuration data that is malformed, such as a root element mismatch or a
     * forbidden include.
     */
    public ConfigException2( String msg ) {
        super( msg );
    }
}
