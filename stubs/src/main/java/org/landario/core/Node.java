// Stand-in for the framework's node: holds ports, links to other nodes over TCP and carries calls and
// returns to the port they are for.
package org.landario.core;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.landario.core.interfaces.ISerilizable;
import org.landario.core.support.SysException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Node {
    private static final Logger log = LoggerFactory.getLogger(Node.class);
    private static final EventLoopGroup GROUP = new NioEventLoopGroup();
    private static final long RETRY_MS = 1000;

    private final String id;
    private final String addr;
    private final Map<String, Port> ports = new ConcurrentHashMap<>();
    private final Map<String, Channel> links = new ConcurrentHashMap<>();

    public Node(String id, String addr) {
        this.id = id;
        this.addr = addr;
    }

    public String getId() {
        return id;
    }

    public Port getPort(String id) {
        return ports.get(id);
    }

    void addPort(Port port) {
        ports.put(port.getId(), port);
    }

    /** Listens on addr for links from other nodes. */
    public void startup() {
        new ServerBootstrap().group(GROUP).channel(NioServerSocketChannel.class).childHandler(link(null))
                .bind(socketAddress(addr)).syncUninterruptibly();
        log.info("node {} started at {}", id, addr);
    }

    /** Links to the node at addr, retrying until it is up and again whenever the link drops. */
    public void addRemoteNode(String id, String addr) {
        new Bootstrap().group(GROUP).channel(NioSocketChannel.class).handler(link(id))
                .connect(socketAddress(addr)).addListener((ChannelFuture f) -> {
                    Runnable retry = () -> GROUP.schedule(() -> addRemoteNode(id, addr), RETRY_MS, TimeUnit.MILLISECONDS);
                    if (f.isSuccess()) {
                        f.channel().closeFuture().addListener(c -> retry.run());
                    } else {
                        retry.run();
                    }
                });
    }

    void send(String nodeId, String portId, ISerilizable callOrReturn) {
        Port port = id.equals(nodeId) ? ports.get(portId) : null;
        if (port != null) {
            port.receive(callOrReturn);
            return;
        }
        Channel link = links.get(nodeId);
        if (link != null && link.isActive()) {
            link.writeAndFlush(frame(callOrReturn));
        } else {
            log.warn("node {} has no port or link for {}/{}, dropped {}", id, nodeId, portId, callOrReturn);
        }
    }

    private static InetSocketAddress socketAddress(String addr) {
        int colon = addr.lastIndexOf(':');
        return new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
    }

    private static ByteBuf frame(Object value) {
        OutputStream out = new OutputStream();
        try {
            out.write(value);
        } catch (IOException e) {
            throw new SysException(e);
        }
        return Unpooled.wrappedBuffer(out.toByteArray());
    }

    /** A link's pipeline: length-prefixed frames, the first of them the node id of the side that opened it. */
    private ChannelInitializer<Channel> link(String remoteId) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                        new LengthFieldPrepender(4), new SimpleChannelInboundHandler<ByteBuf>() {
                            private String peer = remoteId;

                            @Override
                            public void channelActive(ChannelHandlerContext ctx) {
                                if (peer != null) {
                                    links.put(peer, ctx.channel());
                                    ctx.writeAndFlush(frame(id));
                                    log.info("node {} linked to {}", id, peer);
                                }
                            }

                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) {
                                if (peer != null && links.remove(peer, ctx.channel())) {
                                    log.info("node {} lost its link to {}", id, peer);
                                }
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) throws IOException {
                                Object value = new InputStream(ByteBufUtil.getBytes(buf)).read();
                                if (value instanceof Call call) {
                                    send(call.to.nodeId, call.to.portId, call);
                                } else if (value instanceof CallReturn ret) {
                                    send(ret.nodeId, ret.portId, ret);
                                } else if (peer == null && value instanceof String remote) {
                                    peer = remote;
                                    links.put(peer, ctx.channel());
                                    log.info("node {} linked from {}", id, peer);
                                }
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                log.warn("node {} closes its link to {}: {}", id, peer, cause.toString());
                                ctx.close();
                            }
                        });
            }
        };
    }
}
