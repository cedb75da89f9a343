/*
 * Thread that runs the client-facing TCP server, binding the configured connection port and
 * blocking until the server channel closes. Each accepted channel gets a pipeline of Decoder,
 * Encoder and ConnHandler in that order, so ConnHandler receives whatever the Decoder emits. Both
 * event loop groups are shut down when the wait ends or binding fails.
 */
package org.landario.connsrv.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.landario.core.config.ConnConfig;
import org.landario.core.support.SysException;

public final class NettyServer extends Thread
{
	@Override
	public final void run()
	{
    	EventLoopGroup bossGroup = new NioEventLoopGroup();
    	EventLoopGroup workerGroup = new NioEventLoopGroup();
    	try {
    		ServerBootstrap b = new ServerBootstrap();
    		// bossGroup accepts connections and workerGroup handles their I/O, and the accept
    		// backlog is 10240.
    		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
    		.option(ChannelOption.SO_BACKLOG, 1024*10)
    		.childOption(ChannelOption.TCP_NODELAY, true)   //设置为true后，tcp会立马发送出去，不做合包处理
    		.childOption(ChannelOption.SO_KEEPALIVE, true)  //设置为true，如果双方长时间没有数据交流，那么系统会自动给对方发探测包，来确认连接是正常的
    		.childHandler(new ChannelInitializer<SocketChannel>() {
    			private static void initPipeline(SocketChannel ch) throws Exception {
    				ChannelPipeline p = ch.pipeline();
    				// ConnHandler casts each inbound message to byte[], so the Decoder must pass
    				// whole frames on as byte arrays.
    				p.addLast(new Decoder(), new Encoder(), new ConnHandler());
    			}
    			@Override  
    			public final void initChannel(SocketChannel ch) throws Exception {
    				initPipeline(ch);
    			}
    		});

    		// Bind and start to accept incoming connections.
    		ChannelFuture f = b.bind(ConnConfig.getConnPort()).sync();
    		
    		// Wait until the server socket is closed.
    		f.channel().closeFuture().sync();
    	} 
    	catch (Exception e) 
    	{
    		// Failures are rethrown unchecked as SysException, which ends this thread, while the
    		// finally block still shuts down both groups.
    		throw new SysException(e);
    	} 
    	finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
    	}
	}
}
