// Stand-in for the framework's shared reference table, set once at start-up.
package org.landario.core;

public abstract class ReferenceTable {
    public static ReferenceTable INSTANCE;
}
