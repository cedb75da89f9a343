// Stand-in for the framework's system helper.
package org.landario.core.support;

public final class Sys {
    public static boolean isWin() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
