/*
 * A Port that hosts client connections as services and, on each pulse, logs its connection count
 * once per timer period.
 */
package org.landario.connsrv;

import org.landario.connsrv.log.ConnLog;
import org.landario.core.Port;
import org.landario.core.support.TickTimer;

public final class ConnPort extends Port
{
	private TickTimer logTimer = new TickTimer(300000L);
	
	public ConnPort(String id){
		super(id);
	}
	
	@Override
	public final void pulseOverride() 
	{
		long now = getTimeCurrent();
		if(logTimer.isPeriod(now)) {
			// Subtracts one for the ConnService that ConnStartup.startup adds to each ConnPort, so
			// only client connections are counted.
			ConnLog.logger.info("{}当前连接数={}", getId(), getServices().size()-1);
		}
	}
	
	private void addConnection(Connection conn)
	{
		this.addService(conn);
	}
	
	private void removeConnection(Connection conn)
	{
		this.delServiceBySafe(conn.getId());
	}
}
