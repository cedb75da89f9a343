/*
 * Writes each outbound byte array unchanged; messages of other types, such as ByteBuf, pass this
 * encoder untouched.
 */
package org.landario.connsrv.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 发送byte[]数据，ByteBuf原样通过
 */
public final class Encoder extends MessageToByteEncoder<byte[]>
{
	@Override
	protected final void encode(ChannelHandlerContext ctx, byte[] msg, ByteBuf out)
	{
		out.writeBytes(msg);
	}
}
