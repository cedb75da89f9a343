// Stand-in for the framework's value writer: tags each value that crosses a node link.
package org.landario.core;

import static java.util.Map.entry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.landario.core.db.Field;
import org.landario.core.db.FieldTable;
import org.landario.core.interfaces.ISerilizable;
import org.landario.core.support.ConnectionStatus;
import org.landario.core.support.Param;
import org.landario.core.support.TickTimer;
import org.landario.core.support.random.RandomFixUtils;
import org.landario.core.support.random.StageRandomUtils;
import org.landario.core.support.tuple.FourTuple;
import org.landario.core.support.tuple.ThreeTuple;
import org.landario.core.support.tuple.TwoTuple;

public class OutputStream {
    // The type ids under which the generated SerialRegistry creates each type again.
    private static final Map<Class<?>, Integer> TYPE_IDS = Map.ofEntries(entry(Call.class, -64471353),
            entry(CallPoint.class, -2122429687), entry(RecordTransient.class, 1283600688),
            entry(Record.class, -1394558342), entry(CallReturn.class, -1322453289),
            entry(TwoTuple.class, -286473110), entry(Chunk.class, -1998394588), entry(FourTuple.class, 44852340),
            entry(ConnectionStatus.class, 509726360), entry(ThreeTuple.class, -723224360),
            entry(StageRandomUtils.class, -1496599885), entry(Field.class, 1242027827), entry(Param.class, 769142629),
            entry(RandomFixUtils.class, 1054361378), entry(TickTimer.class, -1539888512),
            entry(FieldTable.class, 538639451));

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void write(Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Integer v) {
            out.writeByte(1);
            out.writeInt(v);
        } else if (value instanceof Long v) {
            out.writeByte(2);
            out.writeLong(v);
        } else if (value instanceof Boolean v) {
            out.writeByte(3);
            out.writeBoolean(v);
        } else if (value instanceof String v) {
            out.writeByte(4);
            out.writeUTF(v);
        } else if (value instanceof byte[] v) {
            out.writeByte(5);
            out.writeInt(v.length);
            out.write(v);
        } else if (value instanceof List<?> v) {
            out.writeByte(6);
            out.writeInt(v.size());
            for (Object o : v) {
                write(o);
            }
        } else if (value instanceof ISerilizable v && TYPE_IDS.containsKey(v.getClass())) {
            out.writeByte(7);
            out.writeInt(TYPE_IDS.get(v.getClass()));
            v.writeTo(this);
        } else {
            throw new IOException("cannot write " + value.getClass().getName());
        }
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
