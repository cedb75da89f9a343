// Stand-in for the framework's conn node settings.
package org.landario.core.config;

public final class ConnConfig {
    public static int CONN_INDEX;

    public static void init(int connIndex) {
        CONN_INDEX = connIndex;
    }

    public static String getConnNodeId(int connIndex) {
        return "conn" + connIndex;
    }

    public static int getPortStartupNumConn() {
        return Integer.parseInt(JowConfig.PROPS.getProperty("conn.ports"));
    }

    public static int getConnPort() {
        return Integer.parseInt(JowConfig.PROPS.getProperty("conn" + CONN_INDEX + ".clientPort"));
    }
}
