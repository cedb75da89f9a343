/*
 * Netty inbound handler that binds one channel to one Connection. On activation it builds a
 * connection id from the configured conn index and a counter shared by all handlers, then picks a
 * ConnPort by that id. It queues an AddConnTask so the port thread registers the connection, and
 * with encryption on it also sends a new RC4 key. Each decoded frame is length-checked, decrypted
 * after its 4-byte header and enqueued on the Connection. On deactivation it queues a
 * CloseConnTask on the same port.
 */
package org.landario.connsrv.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.landario.connsrv.Connection;
import org.landario.connsrv.log.ConnLog;
import org.landario.connsrv.main.ConnStartup;
import org.landario.core.Port;
import org.landario.core.config.ConnConfig;
import org.landario.core.config.JowConfig;
import org.landario.core.support.Utils;

/**
 * 一个ConnHandler对应一个Connection 
 *
 */
public final class ConnHandler extends ChannelInboundHandlerAdapter
{
	private static final AtomicInteger connCounter = new AtomicInteger(); // 原子操作，保证线程安全
	
	private String portName;

	private Connection conn;

	private RC4 cipher = null;

	public ConnHandler()
	{
	}

    //收到一个完整的数据包（不需要检查数据包长度是否满足需要的最小长度）
	@Override
	public final void channelRead(ChannelHandlerContext ctx, Object msg) 
	{
		try {
			byte[] data = (byte[])msg;
			// The first four bytes are the big-endian length, and frames claiming more than 65536
			// are dropped without logging.
			int len = Utils.bytesToBigEndian32(data, 0);

            if (len > 65536) {//有效性判断，只检查最大值64K
            	return; 
            }
            
            if (JowConfig.CONN_ENCRYPT && cipher!=null) {
				// Decrypts in place starting after the 4-byte length header, which stays plain.
				cipher.crypt(data, 4, -1);
			}
            //交给Connection处理
			conn.enqueue(data);
		} catch(Exception e) {
			ConnLog.logger.error("", e);
		}
	}

	@Override
	public final void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);

		Channel chan = ctx.channel();

		// The upper 32 bits hold the conn index and the lower bits hold the counter, so index 1
		// with counter 5 gives 4294967301.
		long cid = ((long)ConnConfig.CONN_INDEX<<32) + connCounter.incrementAndGet();
		int num = ConnConfig.getPortStartupNumConn();
		// With 4 ports, 4294967301 % 4 = 1, so the connection goes to port conn1.
		int idx = (int)(cid%num);
		this.portName = "conn" + idx;
		Port port = ConnStartup.CONN_NODE.getPort(this.portName);
		this.conn = new Connection(chan, port, cid);

		// Registration runs later on the port thread, not on this Netty thread.
		port.addTask(new AddConnTask(this.conn));

		InetSocketAddress sa = (InetSocketAddress)chan.localAddress();
		// A connection has been established!
		ConnLog.logger.debug("新建一个连接：连接ID={}, 所属Port={}, 本地端口={}, 远程地址={}",
			conn.getId(), port.getId(), sa.getPort(), chan.remoteAddress());

		if(JowConfig.CONN_ENCRYPT && this.cipher==null) {
			sendRandomKey(chan);
		}
	}
	
	private void sendRandomKey(Channel channel) {
		if(cipher!=null) {
			return;
		}
		byte[] data = RC4.getRandomKey();
		this.cipher = new RC4(data);
		
		final ByteBuf buf = channel.alloc().buffer(4);
        // The length counts its own 4 bytes, so a 16-byte key is announced as 20.
        buf.writeInt(data.length+4); //长度包含自身
        channel.write(buf);
        channel.write(data);
		channel.flush();
	}

	//这里应该是网络断开，或者调用close()断开的
	@Override
	public final void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		
		if(this.conn==null) {
			return;
		}
		
		// Uses the portName stored in channelActive, so the close task reaches the port that owns
		// the connection.
		Port port = ConnStartup.CONN_NODE.getPort(this.portName);
		port.addTask(new CloseConnTask(this.conn));

		ConnLog.logger.debug("连接关闭：connId={}, status={}", conn.getId(), conn==null?"":conn.toString());
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception 
	{
		// 对端强制关闭连接的异常不记录
		String message = cause.getMessage();
		if(message != null && (message.contains("Connection reset by peer") || 
			message.contains("远程主机强迫关闭了一个现有的连接"))) {
		} else {
			ConnLog.logger.error("发生异常：connId={}", conn.getId(), cause);
		}
	}
	
	@Override
    public final void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        super.channelWritabilityChanged(ctx);
    }
}
