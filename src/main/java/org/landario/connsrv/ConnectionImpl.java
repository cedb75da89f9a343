/*
 * Maps a numeric method key to a callable that casts and unboxes plain Object arguments before
 * calling one Connection method. Key 1 calls closeImmediate, 2 getRemoteHost, 3 sendMsg, 4
 * sendMsgs, 5 setSwitchStage, 6 setRoom and 7 setStatus. Any other key returns null.
 */
package org.landario.connsrv;

import java.util.List;

import org.landario.core.CallPoint;
import org.landario.core.Chunk;
import org.landario.core.Service;
import org.landario.core.gen.JowGenFile;
import org.landario.core.gen.proxy.RPCImplBase;
import org.landario.core.support.ConnectionStatus;
import org.landario.core.support.function.JowFunction0;
import org.landario.core.support.function.JowFunction1;
import org.landario.core.support.function.JowFunction2;

@JowGenFile
public final class ConnectionImpl extends RPCImplBase {

	public final Object getMethodFunction(Service service, int methodKey) {
		Connection serv = ((Connection) service);
		// The key alone picks the target method, so renumbering a case changes which method
		// existing callers reach.
		switch(methodKey) {
			case 1:
				return new JowFunction0() {
					@Override
					public void call() {
						serv.closeImmediate();
					}
				};
			case 2:
				return new JowFunction0() {
					@Override
					public void call() {
						serv.getRemoteHost();
					}
				};
			case 3:
				return new JowFunction2() {
					@Override
					public void call(Object args0, Object args1) {
						// If the message id is null, unboxing throws NullPointerException; if it
						// is not an Integer, the cast throws ClassCastException.
						serv.sendMsg(((Integer)args0).intValue(), (org.landario.core.Chunk)args1);
					}
				};
			case 4:
				return new JowFunction2() {
					@Override
					public void call(Object args0, Object args1) {
						serv.sendMsgs((List<Integer>)args0, (List<Chunk>)args1);
					}
				};
			case 5:
				return new JowFunction1() {
					@Override
					public void call(Object args0) {
						// A null flag throws NullPointerException on unboxing instead of clearing
						// the switch.
						serv.setSwitchStage(((Boolean)args0).booleanValue());
					}
				};
			case 6:
				return new JowFunction2() {
					@Override
					public void call(Object args0, Object args1) {
						// The room id must arrive as a Long; any other boxed number fails the
						// cast.
						serv.setRoom((org.landario.core.CallPoint)args0, ((Long)args1).longValue());
					}
				};
			case 7:
				return new JowFunction1() {
					@Override
					public void call(Object args0) {
						// The status object is passed as received and replaces the connection's
						// whole status.
						serv.setStatus((org.landario.core.support.ConnectionStatus)args0);
					}
				};
		}
		// Unknown keys end here, so the caller must handle a null result.
		return null;
	}
}
