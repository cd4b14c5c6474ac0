/*
 * Read-only view of one configuration node: its own value, typed properties that fall back to a
 * caller's default, child nodes chosen by name, and resolution of URLs against the node's base
 * location.
 */
package prirotor.config;

public interface ConfigNode {

    double getDouble(String name, double def);

    int getInt(String name, int def);

    String getValue();

    String getString(String name, String def);

    boolean getBoolean(String name, boolean def);

    String resolve(String url);

    ConfigNode[] getAllChildren() throws ConfigException;

    ConfigNode[] getChildren(String name) throws ConfigException;

    String getRequired(String name) throws ConfigException;

    boolean hasProperty(String name);

    String getResolved(String resourceLocation) throws ConfigException;
}
