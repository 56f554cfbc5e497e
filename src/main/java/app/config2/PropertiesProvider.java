/*
 * Supplies a java.util.Properties instance to whoever needs configuration values.
 */
package app.config2;

import java.util.Properties;

public interface PropertiesProvider {
    Properties getProperties();
}
