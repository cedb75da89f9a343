/*
 * Port task queued when a channel goes inactive, which has the Connection check for reconnection
 * on the port's tick thread.
 */
package org.landario.connsrv.netty;

import org.landario.connsrv.Connection;
import org.landario.core.Port;
import org.landario.core.PortTask;

final class CloseConnTask extends PortTask
{
	private Connection conn;
	public CloseConnTask(Connection conn){
		this.conn = conn;
	}
	
	@Override
	public final void execute(Port port)
	{
		//Port的tick线程中运行
		if(conn==null){
			return;
		}
		
		conn.checkReconnect();
	}

}
