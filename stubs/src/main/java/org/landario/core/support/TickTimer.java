// Stand-in for the framework's timer, checked against the tick time.
package org.landario.core.support;

import java.io.IOException;

import org.landario.core.InputStream;
import org.landario.core.OutputStream;
import org.landario.core.Port;
import org.landario.core.interfaces.ISerilizable;

public class TickTimer implements ISerilizable {
    private long interval;
    private long nextTime;
    private boolean started;

    public TickTimer() {
    }

    public TickTimer(long interval) {
        start(interval);
    }

    public void start(long interval) {
        this.interval = interval;
        this.nextTime = Port.getTime() + interval;
        this.started = true;
    }

    public void reStart() {
        start(interval);
    }

    public boolean isStarted() {
        return started;
    }

    /** True each time an interval has passed. */
    public boolean isPeriod(long now) {
        if (!started || now < nextTime) {
            return false;
        }
        nextTime = now + interval;
        return true;
    }

    /** True once, when the interval has passed; the timer stops then. */
    public boolean isOnce(long now) {
        if (!started || now < nextTime) {
            return false;
        }
        started = false;
        return true;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(interval);
        out.write(nextTime);
        out.write(started);
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        interval = in.read();
        nextTime = in.read();
        started = in.read();
    }
}
