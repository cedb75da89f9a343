/*
 * Maps a numeric method key to a callable that casts and unboxes plain Object arguments and then
 * calls one ConnService method. Key 1 calls isConnOnline, 2 sendToConns, 3 sendBatchToConns and 4
 * broadcast; any other key returns null.
 */
package org.landario.connsrv;

import java.util.List;

import org.landario.core.Chunk;
import org.landario.core.Service;
import org.landario.core.gen.JowGenFile;
import org.landario.core.gen.proxy.RPCImplBase;
import org.landario.core.support.function.JowFunction1;
import org.landario.core.support.function.JowFunction2;
import org.landario.core.support.function.JowFunction3;

@JowGenFile
public final class ConnServiceImpl extends RPCImplBase {

	public final Object getMethodFunction(Service service, int methodKey) {
		ConnService serv = ((ConnService) service);
		// The key alone picks the target method, so renumbering a case changes which method
		// existing callers reach.
		switch(methodKey) {
			case 1:
				return new JowFunction1() {
					@Override
					public void call(Object args0) {
						// If the argument is null, unboxing throws NullPointerException; if it is
						// not a Long, the cast throws ClassCastException.
						serv.isConnOnline(((Long)args0).longValue());
					}
				};
			case 2:
				return new JowFunction3() {
					@Override
					public void call(Object args0, Object args1, Object args2) {
						// The list and the Chunk are passed on as received; only the message id is
						// unboxed from Integer.
						serv.sendToConns((List<Object>)args0, ((Integer)args1).intValue(), (org.landario.core.Chunk)args2);
					}
				};
			case 3:
				return new JowFunction3() {
					@Override
					public void call(Object args0, Object args1, Object args2) {
						serv.sendBatchToConns((List<Object>)args0, (List<Integer>)args1, (List<Chunk>)args2);
					}
				};
			case 4:
				return new JowFunction2() {
					@Override
					public void call(Object args0, Object args1) {
						serv.broadcast(((Integer)args0).intValue(), (org.landario.core.Chunk)args1);
					}
				};
		}
		// Unknown keys end here, so the caller must handle a null result.
		return null;
	}
}
