// Stand-in for the framework's unsaved data record; the connection server holds none.
package org.landario.core;

public class RecordTransient extends Record {
}
