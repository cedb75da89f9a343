/*
 * Runs one service per client channel. Network code hands raw frames to enqueue, and
 * pulseOverride, run on each port pulse, drains them and routes each one by status.step to the
 * account, game or room service. The same pulse also counts incoming packets for flood warnings,
 * asks the owning service every 5 s whether the connection is still valid, expires the reconnect
 * wait and closes channels that have been silent past the ping timeout. Outgoing messages are
 * written straight to the channel as an 8-byte header (total length, then message id) followed by
 * the payload. Teardown ends in cleanupOnClose, which is reached from checkReconnect, the expired
 * reconnect timer or closeImmediate.
 */
package org.landario.connsrv;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.landario.common.msg.MsgCommon;
import org.landario.common.msg.MsgIds;
import org.landario.common.support.utils.DebugUtils;
import org.landario.connsrv.log.ConnLog;
import org.landario.core.CallPoint;
import org.landario.core.Chunk;
import org.landario.core.Port;
import org.landario.core.PortTask;
import org.landario.core.Service;
import org.landario.core.config.JowConfig;
import org.landario.core.config.LoginConfig;
import org.landario.core.gen.proxy.DistrClass;
import org.landario.core.gen.proxy.DistrMethod;
import org.landario.core.statistics.StatisticsMSG;
import org.landario.core.support.ConnectionStatus;
import org.landario.core.support.Param;
import org.landario.core.support.Sys;
import org.landario.core.support.SysException;
import org.landario.core.support.TickTimer;
import org.landario.core.support.Utils;
import org.landario.loginsrv.RPCProxy;

//connection service负责：消息转发，网络心跳包维护
@DistrClass(importClass = {Chunk.class, List.class, ConnectionStatus.class, CallPoint.class})
public class Connection extends Service {

    // Serves as this service's port id through getId and is sent to the account and game services
    // to identify the client.
    private long connId;
    // Set by cleanupOnClose so that its notifications and the service removal happen once; it also
    // makes checkReconnect do nothing.
    private boolean closing = false;    //是否正在关闭连接
    private final Channel channel;

    /**
     * 连接状态
     */
    private ConnectionStatus status = new ConnectionStatus();

    //输入队列，消息先放入队列，然后在pulse方法中化分别发送给不同的服务
    private final LinkedBlockingQueue<byte[]> inputQueue = new LinkedBlockingQueue<>();

    //连接断开后延时标示
    private TickTimer reconnectTimer = new TickTimer();
    //已请求立即关闭连接，断开时不再等待重连
    private boolean closeRequested = false;

    // ---- 客户端发送消息是否频繁的检测标记
    //每个窗口内允许客户端发送的消息包数量，超出则打印警告
    private static int maxPacketsPerWindow = 300;

    //窗口时间(ms)
    private static long floodWindowMs = 1000 * 60;

    //已经累积的包计数
    private int packetCount = 0;

    //窗口起始时间
    private long windowStart = 0;

    //允许连续错误的次数
    private static long maxErrorCount = 3;

    // ---- 检测网络连接的标记
    //连接检查定时器，每隔一段时间检查网络连接是否正常
    private TickTimer checkTimer = new TickTimer(1000 * 5);

    //当前连续错误次数
    private int errorCount = 0;
    // Built once and reused as the body of every pong (message 1117).
    private static final Chunk pingChunk = new Chunk(MsgCommon.SCPing.newBuilder());

    //最后一次收到消息的时间，用于检测断线等有问题
    private long lastActiveTime = 0;

    //正在切换状态, 不处理输入消息, 输出消息由于是直接发送, 因此不需要处理
    private boolean switchingStage = false;

    static {
        // On Windows the limit can never be reached, so checkConnection never closes a channel for
        // failed checks.
        if(Sys.isWin()) {
            maxErrorCount = Long.MAX_VALUE;
        }
    }

    public Connection(Channel channel, Port port, long id) {
        super(port);
        this.connId = id;
        this.channel = channel;
        // The idle timeout is measured from creation; with the default 0, the first pulse would
        // see 0 + timeout < now and close the channel at once.
        this.lastActiveTime = port.getTimeCurrent();
    }

    @Override
    public void pulseOverride() {
        // One timestamp is shared by the flood check, the reconnect timer and the idle check in
        // this pulse.
        long now = port.getTimeCurrent();
        ////////////////////////////////////////////////////////////////////////
        //累计一段时间内收到的消息数量，检测客户端发送大量的数据包
        checkInputSize(now);

        /////////////////////////////////////////////////////////////////////////
        //处理输入消息
        pulseInput();

        /////////////////////////////////////////////////////////////////////////
        //检测连接是否正常
        checkConnection();

        ////////////////////////////////////////////////////////////////////////////////////////////
        //重连等待超时后清理连接
        if(reconnectTimer.isOnce(now)) {
            // The reconnect timer is only started by checkReconnect, so this cleanup ends the
            // reconnect wait of an in-game player who dropped.
            cleanupOnClose();
        }

        /////////////////////////////////////////////////////////////////////////
        //检测连接最后一次收包时间，避免僵尸状态的连接
        if(lastActiveTime + JowConfig.CONN_PING_TIMEOUT < now && channel.isOpen()) {
            // lastActiveTime is refreshed only by frames whose id is known to MsgIds, so unknown
            // traffic does not keep a connection alive. The isOpen test stops the warning and
            // close from repeating on every later pulse.
            ConnLog.logger.warn("长时间没有收到ping消息，主动关闭连接：id={}", connId);
            channel.close();
        }
    }

    /**
     * 处理所有输入消息，转发到不同的服务
     */
    private void pulseInput() {
        while(inputQueue.size() != 0) {
            // The flag is checked before each frame, so setting it mid-drain stops further
            // processing. The rest of the frames stay queued in order until setSwitchStage(false).
            if(switchingStage) {
                //切换阶段暂停处理输入消息
                ConnLog.logger.warn("pulseInput：input size={}", inputQueue.size());
                return;
            }
            byte[] bs = inputQueue.poll();
            // Inbound frames use the same layout that sendMsg writes: the message id is a
            // big-endian int at bytes 4–7 and the payload starts at byte 8.
            int msgId = Utils.bytesToBigEndian32(bs, 4);
            // Frames with an unknown id are dropped before the activity time is refreshed.
            if(MsgIds.getClassById(msgId) == null) {
                continue;
            }
            this.lastActiveTime = port.getTimeCurrent();
            // The pong is sent right away, but the ping frame is not consumed: it is still routed
            // below like any other message.
            if(msgId == 1116) {   //ping消息，回复pong
                sendMsg(1117, pingChunk);
            }
            // This payload view is used only for debug printing and statistics; the services
            // receive the full frame bs, header included.
            Chunk chunk = new Chunk(bs, 8, bs.length -8);
            DebugUtils.printMsg(msgId, chunk);
            StatisticsMSG.recevice(msgId, chunk);

            //转发到不同的服务
            switch(status.step) {
                case 0: {   //未登录
                    // A new proxy to the account service on the login node is built for every
                    // frame; the frame is keyed by connId because no humanId exists yet.
                    CallPoint callPoint = new CallPoint(LoginConfig.NODE_LOGIN, "account", "account");
                    RPCProxy.AccountServiceProxy login = RPCProxy.AccountServiceProxy.newInstance(callPoint);
                    login.msgHandler(connId, bs);
                    break;
                }
                case 1: {   //游戏中
                    if(msgId == 1203 ||
                            msgId == 1209) {   //战斗相关消息
                        // roomPoint is set by setRoom; without it, a battle message has nowhere to
                        // go and is logged and dropped.
                        if(status.roomPoint != null) {
                            org.landario.roomsrv.RPCProxy.RoomServiceProxy room = org.landario.roomsrv.RPCProxy.RoomServiceProxy.newInstance(status.roomPoint);
                            room.msgHandler(status.roomId, status.humanId, bs);
                        } else {
                            ConnLog.logger.warn("Not in battle, but received battle msg, humanId={}", status.humanId);
                        }
                    } else {    //其他消息
                        // Every other in-game message goes to the game service at status.gamePoint
                        // and carries both connId and humanId.
                        org.landario.gamesrv.RPCProxy.GameServiceProxy game = org.landario.gamesrv.RPCProxy.GameServiceProxy.newInstance(status.gamePoint);
                        game.msgHandler(connId, status.humanId, bs);
                    }
                    break;
                }
                case 2: { //断线中，等待账户重连（丢弃消息）
                    ConnLog.logger.debug("接到客户端信息，但是玩家已是断线状态，忽略此消息。");
                    break;
                }
                // Frames in any other step are consumed and discarded.
                default:break;
            }
        }
    }

    /**
     * 累计一段时间内收到的消息数量，检测客户端发送大量的数据包
     * @param now 当前时间戳
     */
    private void checkInputSize(long now) {
        // A window starts at the first counted pulse; after the counter is reset, or once the
        // window has expired, the next pulse opens a new window.
        if(packetCount == 0 || now - windowStart >= floodWindowMs) {    //新的窗口开始，初始化为当前时间
            // Worked example with the static limits (300 packets, 60000 ms): if 301 packets pile
            // up within 60 s, a warning is logged and the count resets to 0. That reset also makes
            // the next pulse open a new window.
            windowStart = now;
            packetCount = 0;
        }
        // Counts the frames queued at this pulse, so frames left waiting across pulses, such as
        // during a stage switch, are counted again each time.
        packetCount += inputQueue.size();  //累计包数
        if(packetCount > maxPacketsPerWindow) { //收包超过阀值
            //打印警告信息
            ConnLog.logger.warn("客户端发送消息过于频繁，{}毫秒内收到{}个消息包，ip={}",
                    now - windowStart, packetCount, formatRemoteAddress());
            // TODO 根据警告数量，把用户断开连接，处罚敏感ip
            packetCount = 0;
        }
    }

    private void cleanupOnClose() {
        // The closing flag makes a second call a no-op, so the services are told about the close
        // only once.
        if(closing) {
            return;
        }
        closing = true;
        ConnLog.logger.debug("进行连接关闭的清理工作：connId={}, status={}", connId, status);
        // Step 0 notifies the account service. Step 1 notifies the game service, and the room too
        // when one is set. Step 2 and any other step notify nobody but still remove the service.
        switch(status.step) {
            case 0: {
                CallPoint to = new CallPoint(LoginConfig.NODE_LOGIN, "account", "account");
                RPCProxy.AccountServiceProxy login = RPCProxy.AccountServiceProxy.newInstance(to);
                login.connClosed(connId);
                break;
            }
            case 1: {
                org.landario.gamesrv.RPCProxy.GameServiceProxy game = org.landario.gamesrv.RPCProxy.GameServiceProxy.newInstance(status.gamePoint);
                game.connClosed(connId, status.humanId);
                if(status.roomPoint != null) {
                    org.landario.roomsrv.RPCProxy.RoomServiceProxy room = org.landario.roomsrv.RPCProxy.RoomServiceProxy.newInstance(status.roomPoint);
                    room.connClosed(status.roomId, status.humanId);
                }
                break;
            }
            default:break;
        }
        // Removes this service by its id, which is connId, so it no longer receives pulses and
        // ConnService lookups stop finding it.
        port.delServiceBySafe(getId());
    }

    public final void enqueue(byte[] msg) {
        try {
            // The no-argument LinkedBlockingQueue has capacity Integer.MAX_VALUE, so put only
            // throws here if the thread is interrupted.
            inputQueue.put(msg);
        } catch (InterruptedException e) {
            throw new SysException(e);
        }
    }

    /**
     * 设置连接的重连计时器，不需要等待重连时直接清理。
     */
    public final void checkReconnect() {
        if(closing) {
            return;
        }
        // While a reconnect wait is running, a repeated disconnect report is ignored.
        if(reconnectTimer.isStarted()) {
            return;
        }
        // Only an in-game player who did not ask to close keeps the connection for a reconnect;
        // all others are cleaned up at once.
        if(status.step != 1 || closeRequested) {
            cleanupOnClose();
            return;
        }
        // The game and room services are told about the drop now. When the timer expires,
        // pulseOverride calls cleanupOnClose, which sends connClosed.
        reconnectTimer.start(JowConfig.CONN_RECONNECT_TIME);
        org.landario.gamesrv.RPCProxy.GameServiceProxy game = org.landario.gamesrv.RPCProxy.GameServiceProxy.newInstance(status.gamePoint);
        game.connDropped(connId, status.humanId);
        if(status.roomPoint != null) {
            org.landario.roomsrv.RPCProxy.RoomServiceProxy room = org.landario.roomsrv.RPCProxy.RoomServiceProxy.newInstance(status.roomPoint);
            room.connDropped(status.roomId, status.humanId);
        }
    }

    // Handles one frame immediately, with the same id check, ping reply and routing as pulseInput,
    // but without the queue or the switchingStage pause.
    private void dispatchMsg(byte[] msgbuf) {
        int msgId = Utils.bytesToBigEndian32(msgbuf, 4);
        if(MsgIds.getClassById(msgId) == null) {
            return;
        }
        this.lastActiveTime = port.getTimeCurrent();
        if (msgId == 1116) {   //ping消息，回复pong
            sendMsg(1117, pingChunk);
        }
        Chunk msgChunk = new Chunk(msgbuf, 8, msgbuf.length -8);
        DebugUtils.printMsg(msgId, msgChunk);
        StatisticsMSG.recevice(msgId, msgChunk);

        //转发到不同的服务
        switch (status.step) {
            case 0: {   //未登录
                CallPoint callPoint = new CallPoint(LoginConfig.NODE_LOGIN, "account", "account");
                RPCProxy.AccountServiceProxy account = RPCProxy.AccountServiceProxy.newInstance(callPoint);
                account.msgHandler(connId, msgbuf);
                break;
            }
            case 1: {   //游戏中
                if (msgId == 1203 ||
                        msgId == 1209) {   //战斗相关消息
                    if (status.roomPoint != null) {
                        org.landario.roomsrv.RPCProxy.RoomServiceProxy room = org.landario.roomsrv.RPCProxy.RoomServiceProxy.newInstance(status.roomPoint);
                        room.msgHandler(status.roomId, status.humanId, msgbuf);
                    } else {
                        ConnLog.logger.warn("Not in battle, but received battle msg, humanId={}", status.humanId);
                    }
                } else {    //其他消息
                    org.landario.gamesrv.RPCProxy.GameServiceProxy game = org.landario.gamesrv.RPCProxy.GameServiceProxy.newInstance(status.gamePoint);
                    game.msgHandler(connId, status.humanId, msgbuf);
                }
                break;
            }
            case 2: { //断线中，等待账户重连（丢弃消息）
                ConnLog.logger.debug("接到客户端信息，但是玩家已是断线状态，忽略此消息。");
                break;
            }
        }
    }

    private void checkConnection() {
        // checkTimer has a 5000 ms period, so a check goes out at most once every 5 s.
        if(!checkTimer.isPeriod(Port.getTime())) {
            return;
        }
        checkTimer.reStart();
        // errorCount is the number of checks sent since the last positive reply. With a limit of
        // 3, three unanswered checks (at 5, 10 and 15 s) bring it to 3, and the channel is closed
        // on the fourth period. The counter is not increased on this branch, so each later period
        // repeats the close-if-open and the warning.
        if(this.errorCount >= maxErrorCount) {
            if(channel.isOpen()) {
                channel.close();
            }
            ConnLog.logger.warn("清理错误的连接：conn={}, status={}, account={}, humanId={}",
                    connId, status.step, status.account, status.humanId);
            return;
        }
        switch(status.step) {
            case 0: {
                CallPoint to = new CallPoint(LoginConfig.NODE_LOGIN, "account", "account");
                RPCProxy.AccountServiceProxy login = RPCProxy.AccountServiceProxy.newInstance(to);
                login.connCheck(connId);
                // The asynchronous reply is passed to onConnCheck, which is the only code that
                // resets errorCount.
                login.listenResult((results, context) -> onConnCheck((Param) results, (Param) context));
                break;
            }
            case 1: {
                org.landario.gamesrv.RPCProxy.GameServiceProxy game = org.landario.gamesrv.RPCProxy.GameServiceProxy.newInstance(status.gamePoint);
                game.connCheck(connId, status.humanId);
                game.listenResult((results, context) -> onConnCheck((Param) results, (Param) context));
                break;
            }
            default:break;
        }
        // Increased after the request is sent, so a timely reply resets it to 0. In steps other
        // than 0 and 1 no check is sent, yet the counter still rises.
        this.errorCount++;
    }

    public void onConnCheck(Param results, Param context) {
        // A false reply leaves errorCount as it is, which counts the same as no reply.
        boolean ret = results.get();
        if(!ret) {
            return;
        }
        this.errorCount = 0;
    }

    @DistrMethod(argsImmutable = true)
    public void sendMsg(int msgId, Chunk msgbuf) {
        // Messages for a closed channel are dropped silently and are not kept for a reconnect.
        if(!channel.isActive()) {
            //channel断开了, 则放弃发送
            return;
        }

        // While the channel's outbound buffer is above its high-water mark, the message is dropped
        // rather than queued.
        if(!channel.isWritable()) {
            //Channel不可发送，消息堆积发送缓存超出高水位线
            return;
        }

        DebugUtils.printMsg(msgId, msgbuf);
        StatisticsMSG.send(msgId, msgbuf);
        ByteBuf head = channel.alloc().buffer(8);
        // The length field includes the 8-byte header; for example, a 20-byte payload is sent as
        // 28, then msgId.
        head.writeInt(msgbuf.length + 8);
        head.writeInt(msgId);
        channel.write(head);
        channel.write(msgbuf.buffer);
        // One flush after both writes sends the header and payload together.
        channel.flush();
    }

    @DistrMethod(argsImmutable = true)
    public void sendMsgs(List<Integer> idList, List<Chunk> chunkList) {
        if(!channel.isActive()) {
            //channel断开了, 则放弃发送
            return;
        }

        // Writability is checked once, before the batch, not before each message.
        if(!channel.isWritable()) {
            //Channel不可发送，消息堆积发送缓存超出高水位线
            return;
        }

        int msgId;
        Chunk msgbuf;
        // Ids and chunks are paired by index. Extra chunks are ignored, and a chunkList shorter
        // than idList throws IndexOutOfBoundsException partway through the batch.
        for(int i=0; i<idList.size(); i++) {
            msgId = idList.get(i);
            msgbuf = chunkList.get(i);
            DebugUtils.printMsg(msgId, msgbuf);
            StatisticsMSG.send(msgId, msgbuf);
            ByteBuf head = channel.alloc().buffer(8);
            head.writeInt(msgbuf.length + 8);
            head.writeInt(msgId);
            channel.write(head);
            channel.write(msgbuf.buffer);
        }
        // A single flush at the end sends the whole batch together.
        channel.flush();
    }

    @Override
    public Object getId() {
        // The port finds this service under this id, which is why ConnService can look up
        // connections by connId.
        return this.connId;
    }

    @DistrMethod
    public void closeImmediate() {
        ConnLog.logger.info("closeImmediate, connId={}", connId);
        // The state change and close run later as a port task instead of inside this RPC call.
        port.addTask(new PortTask() {
            @Override
            public final void execute(Port port) {
                // Set first, so that a later checkReconnect cleans up at once instead of waiting
                // for a reconnect.
                closeRequested = true;
                if(channel.isOpen()) {
                    channel.close();
                } else {
                    // If the channel is already closed, nothing else will start the cleanup, so it
                    // runs here.
                    cleanupOnClose();
                }
            }
        });
    }

    /**
     * 返回当前连接的状态信息
     */
    public final ConnectionStatus getStatus() {
        // Returns the live object, so callers see later changes, and a caller that changes it
        // changes this connection's routing.
        return status;
    }

    @DistrMethod
    public void setStatus(ConnectionStatus status) {
        // Replaces the whole status, so a roomPoint set earlier by setRoom is lost unless the new
        // status carries it.
        this.status = status;
    }

    @DistrMethod
    public void setRoom(CallPoint roomPoint, long roomId) {
        // A non-null roomPoint sends battle messages to the room and adds the room to the drop and
        // close notifications.
        status.roomPoint = roomPoint;
        status.roomId = roomId;
    }

    @Override
    public String toString() {
        return status.toString();
    }

    private String formatRemoteAddress() {
        // Returns an empty string when there is no remote address; otherwise the address is
        // assumed to be an InetSocketAddress.
        if(channel.remoteAddress() == null) {
            return "";
        }
        InetSocketAddress socketAddress = (InetSocketAddress)channel.remoteAddress();
        InetAddress inetAddress = socketAddress.getAddress();
        return inetAddress.getHostAddress();
    }

    @DistrMethod
    public void getRemoteHost() {
        // Like isConnOnline, the address reaches the caller through port.returns, not as a Java
        // return value.
        port.returns(formatRemoteAddress());
    }

    @DistrMethod
    public void setSwitchStage(boolean isSwitchStage) {
        // Pauses only the input drain; sendMsg and sendMsgs keep writing while this is true.
        this.switchingStage = isSwitchStage;
    }
}
