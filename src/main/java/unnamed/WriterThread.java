package unnamed;

import java.io.OutputStream;

/**
 * Writer loop of the socket transport: writes the queued messages and moves
 * the next keep-alive ping past the time of the last write.
 */
final class WriterThread extends Thread {
    private final HeartbeatConnection owner;
    final OutputStream output;

    WriterThread(HeartbeatConnection owner, OutputStream output) {
        this.owner = owner;
        this.output = output;
    }

    public final void run() {
        HeartbeatConnection connection = this.owner;
        try {
            while (connection.writer == this) {
                synchronized (connection.queueLock) {
                    if (connection.isIdle() && connection.writer == this) {
                        connection.queueLock.wait();
                    }
                }
                Asset packet;
                while ((packet = connection.takePacket(65000, this)) != null) {
                    this.output.write(packet.getData(), packet.getPosition(), packet.remaining());
                    if (connection.hasEvents()) {
                        HeartbeatConnection.getOwnerForSend(connection).count(40);
                    }
                }
                this.output.flush();
                synchronized (HeartbeatConnection.getTimerLock(connection)) {
                    HeartbeatConnection.setNextFireTime(connection, System.currentTimeMillis() + HeartbeatConnection.getIntervalMillis(connection));
                }
                if (connection.isIdle()) {
                    synchronized (connection.waitLock) {
                        connection.waitLock.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            if (connection.writer == this) {
                connection.log.logErrorText((short) 5, (short) 99, e.toString());
            }
        }
        HeartbeatConnection.onThreadStop(connection, this);
    }
}
