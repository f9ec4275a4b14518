package unnamed;

/**
 * Connect thread of the socket transport: opens the socket, starts the reader
 * and writer threads and, when the connection fails, tries again on its timer.
 */
final class ConnectThread extends Thread implements TimerTarget {
    final HeartbeatConnection owner;
    /** Timer of the next try, -1 when none is due. */
    volatile int timerId = -1;

    ConnectThread(HeartbeatConnection owner) {
        this.owner = owner;
    }

    public final void run() {
        HeartbeatConnection connection = this.owner;
        synchronized (HeartbeatConnection.getTaskLock(connection)) {
            HeartbeatConnection.setPendingTask(connection, this);
        }
        int attempt = HeartbeatConnection.nextAttempt(connection);
        int id = -1;
        try {
            String url = new StringBuffer().append("socket://").append(HeartbeatConnection.getHostHolder(connection).getString())
                    .append(":").append(HeartbeatConnection.getPortHolder(connection).getLong()).toString();
            id = connection.network.openConnection(url);
            HeartbeatConnection.setConnectionId(connection, id);
            connection.markStarted();
            ReaderThread reader = new ReaderThread(connection, connection.network.openInputStream(id));
            WriterThread writer = new WriterThread(connection, connection.network.openOutputStream(id));
            synchronized (connection.stateLock) {
                connection.reader = reader;
                connection.writer = writer;
                if (!connection.setState(2)) {
                    connection.network.closeConnection(id);
                    return;
                }
            }
            reader.start();
            writer.start();
        } catch (Exception e) {
            connection.log.logErrorText((short) 5, (short) 97, new StringBuffer().append(attempt).append(",[").append(e.getMessage()).append("]").toString());
            if (id != -1) {
                connection.network.closeConnection(id);
            }
            if (connection.getState() == 1 && HeartbeatConnection.getPendingTask(connection) == this) {
                connection.restartTimer();
            }
        }
    }

    /** Tries again when the timer of the next try is due; a lost connection is opened anew. */
    public final void onTimeout(int id) {
        if (id == this.timerId && HeartbeatConnection.getPendingTask(this.owner) == this) {
            if (this.owner.getState() == 1) {
                new ConnectThread(this.owner).start();
            } else {
                this.owner.setState(1);
            }
        }
    }
}
