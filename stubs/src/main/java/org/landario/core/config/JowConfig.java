// Stand-in for the framework's settings: read from jow.properties on the class path; a system property
// of the same name overrides a setting.
package org.landario.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.landario.core.support.SysException;

public final class JowConfig {
    public static final Properties PROPS = load();

    public static long CONN_PING_TIMEOUT = Long.parseLong(PROPS.getProperty("conn.pingTimeout"));
    public static long CONN_RECONNECT_TIME = Long.parseLong(PROPS.getProperty("conn.reconnectTime"));
    public static boolean CONN_ENCRYPT = Boolean.parseBoolean(PROPS.getProperty("conn.encrypt"));

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = JowConfig.class.getResourceAsStream("/jow.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new SysException(e);
        }
        props.putAll(System.getProperties());
        return props;
    }
}
