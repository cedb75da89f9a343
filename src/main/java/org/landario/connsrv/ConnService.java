/*
 * Gives other services a way to reach client connections by id. Each method looks up the
 * connection id with port.getService and acts only on the ids it finds; ids with no service are
 * skipped without any error. isConnOnline does not return its answer as a Java value: it hands the
 * answer to port.returns, and the caller receives it as the call's result.
 */
package org.landario.connsrv;

import java.util.List;

import org.landario.core.Chunk;
import org.landario.core.Port;
import org.landario.core.Service;
import org.landario.core.gen.proxy.DistrClass;
import org.landario.core.gen.proxy.DistrMethod;

/**
 * connsrv 服务：提供连接管理接口。
 */
@DistrClass(importClass = {List.class, Chunk.class})
public class ConnService extends Service {
    public ConnService(Port port) {
        super(port);
    }

    @Override
    public Object getId() {
        // This string is the id the port uses to find this service, unlike Connection, which uses
        // its numeric connId.
        return "conn";
    }

    @DistrMethod
    public void isConnOnline(long connId) {
        Service serv = port.getService(connId);
        if(serv != null) {
            port.returns(true);
        } else {
            port.returns(false);
        }
    }

    //向多个玩家发送同一条消息
    @DistrMethod(argsImmutable = true)
    public void sendToConns(List<Object> connIds, int msgId, Chunk msgbuf) {
        Service serv;
        for(Object connId : connIds) {
            // Any service found under a connection id is cast to Connection, so only Connection
            // services should be registered under these ids.
            if((serv = port.getService(connId)) != null) {
                ((Connection)serv).sendMsg(msgId, msgbuf);
            }
        }
    }

    //可以向多个玩家，发送不同的消息
    @DistrMethod
    public void sendBatchToConns(List<Object> connIds, List<Integer> idList, List<Chunk> chunkList) {
        Service serv;
        for(Object connId : connIds) {
            // Every connection gets the whole batch, in list order, so the same idList and
            // chunkList pair is sent to each recipient.
            if((serv = port.getService(connId)) != null) {
                ((Connection)serv).sendMsgs(idList, chunkList);
            }
        }
    }

    /**
     * 发送消息到所有连接
     */
    @DistrMethod(argsImmutable = true)
    public void broadcast(int msgId, Chunk msgbuf) {
        Connection conn;
        for(Service service : port.getServices()) {
            if(service instanceof Connection) {    //connection service
                conn = (Connection)service;
                // Step 1 is the in-game state that pulseInput routes to the game service, so
                // players who are logging in or have dropped are skipped.
                if(conn.getStatus().step == 1) {    //只发送给gaming的玩家
                    conn.sendMsg(msgId, msgbuf);
                }
            }
        }
    }
}
