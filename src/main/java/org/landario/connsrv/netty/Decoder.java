/*
 * Splits the inbound stream into frames led by a big-endian int that counts the whole frame,
 * header included, and passes each frame of 8 or more bytes on as a byte array.
 */
package org.landario.connsrv.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 按包头长度(包含自身)拆出完整数据包，整包(含包头)以byte[]交给ConnHandler
 */
public final class Decoder extends ByteToMessageDecoder
{
	@Override
	protected final void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
	{
		if(in.readableBytes() < 4) {
			return;
		}
		// A declared length below 4 is taken as 4, so the bare header is still consumed and
		// decoding moves on.
		int len = Math.max(in.getInt(in.readerIndex()), 4);
		if(in.readableBytes() < len) {
			return;
		}
		byte[] frame = new byte[len];
		in.readBytes(frame);
		//不足8字节包头的包直接丢弃
		if(len >= 8) {
			out.add(frame);
		}
	}
}
