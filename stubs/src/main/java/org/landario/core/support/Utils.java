// Stand-in for the framework's helpers that the connection server calls.
package org.landario.core.support;

public final class Utils {
    public static int intValue(String value) {
        return Integer.parseInt(value.trim());
    }

    public static int bytesToBigEndian32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }
}
