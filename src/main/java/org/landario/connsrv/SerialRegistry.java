/*
 * Maps a numeric type id read from a stream to a new serializable instance, and installs that
 * mapping as the InputStream common factory. The tuple types are built through their own
 * create(in), which receives the stream. Every other type is built with its no-argument
 * constructor and gets no stream here. ConnStartup calls register before creating the Node and the
 * listener.
 */
package org.landario.connsrv;

import java.io.IOException;

import org.landario.core.Call;
import org.landario.core.CallPoint;
import org.landario.core.CallReturn;
import org.landario.core.Chunk;
import org.landario.core.InputStream;
import org.landario.core.Record;
import org.landario.core.RecordTransient;
import org.landario.core.db.Field;
import org.landario.core.db.FieldTable;
import org.landario.core.gen.JowGenFile;
import org.landario.core.interfaces.ISerilizable;
import org.landario.core.support.ConnectionStatus;
import org.landario.core.support.Param;
import org.landario.core.support.TickTimer;
import org.landario.core.support.random.RandomFixUtils;
import org.landario.core.support.random.StageRandomUtils;
import org.landario.core.support.tuple.FourTuple;
import org.landario.core.support.tuple.ThreeTuple;
import org.landario.core.support.tuple.TwoTuple;

/**
 * 注册所有可序列化类
 */

@JowGenFile
public final class SerialRegistry
{
	public static ISerilizable createSerializable(int type, InputStream in) throws IOException
	{
		switch (type) {
			case -64471353: return new Call();
			case -2122429687: return new CallPoint();
			case 1283600688: return new RecordTransient();
			case -1394558342: return new Record();
			case -1322453289: return new CallReturn();
			case -286473110: return TwoTuple.create(in);
			case -1998394588: return new Chunk();
			case 44852340: return FourTuple.create(in);
			case 509726360: return new ConnectionStatus();
			case -723224360: return ThreeTuple.create(in);
			case -1496599885: return new StageRandomUtils();
			case 1242027827: return new Field();
			case 769142629: return new Param();
			case 1054361378: return new RandomFixUtils();
			case -1539888512: return new TickTimer();
			case 538639451: return new FieldTable();
			// An unknown id yields null rather than an exception, so callers must handle a null
			// result.
			default: return null;
		}
	}

	public static void register() {
		// The factory receives untyped arguments and casts them, so a type id that is not an
		// Integer throws ClassCastException.
		InputStream.setCreateCommonFunc((t, in) -> createSerializable((Integer)t, (InputStream)in));
	}
}
