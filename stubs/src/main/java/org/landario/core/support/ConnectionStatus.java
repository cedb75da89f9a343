// Stand-in for the framework's connection state, set by the login and game servers.
package org.landario.core.support;

import java.io.IOException;

import org.landario.core.CallPoint;
import org.landario.core.InputStream;
import org.landario.core.OutputStream;
import org.landario.core.interfaces.ISerilizable;

public class ConnectionStatus implements ISerilizable {
    /** 0 logging in, 1 in game, 2 dropped and waiting to reconnect */
    public int step;
    public String account;
    public long humanId;
    public CallPoint gamePoint;
    public CallPoint roomPoint;
    public long roomId;

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(step);
        out.write(account);
        out.write(humanId);
        out.write(gamePoint);
        out.write(roomPoint);
        out.write(roomId);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        step = in.read();
        account = in.read();
        humanId = in.read();
        gamePoint = in.read();
        roomPoint = in.read();
        roomId = in.read();
    }

    @Override
    public String toString() {
        return "step=" + step + ", account=" + account + ", humanId=" + humanId + ", gamePoint=" + gamePoint
                + ", roomPoint=" + roomPoint + ", roomId=" + roomId;
    }
}
