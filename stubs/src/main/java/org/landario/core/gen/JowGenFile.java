// Stand-in for the framework's marker of generated files.
package org.landario.core.gen;

public @interface JowGenFile {
}
