// Stand-in for the framework's login node settings.
package org.landario.core.config;

public final class LoginConfig {
    public static final String NODE_LOGIN = "login";
}
