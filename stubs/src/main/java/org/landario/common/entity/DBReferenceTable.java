// Stand-in for the game's database-backed reference table; the connection server reads none of it.
package org.landario.common.entity;

import org.landario.core.ReferenceTable;

public class DBReferenceTable extends ReferenceTable {
}
