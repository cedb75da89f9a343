/*
 * Holds the shared logger named CONN for the connection server.
 */
package org.landario.connsrv.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnLog
{
	public static Logger logger = LoggerFactory.getLogger("CONN");
}
