package unnamed;

import java.io.DataInputStream;

/**
 * Reader loop of the socket transport: reads the length-prefixed messages of
 * the server, decodes the encoded ones and delivers them.
 */
final class ReaderThread extends Thread {
    private final HeartbeatConnection owner;
    private final DataInputStream input;

    ReaderThread(HeartbeatConnection owner, DataInputStream input) {
        this.owner = owner;
        this.input = input;
    }

    public final void run() {
        HeartbeatConnection connection = this.owner;
        try {
            while (connection.reader == this) {
                // the high bit of the header marks an encoded message
                int header = this.input.readUnsignedShort();
                byte[] buffer = connection.memory.allocate(header & 0x7FFF);
                this.input.readFully(buffer);
                Asset message = new ByteBuffer(buffer);
                if ((header & 0x8000) != 0) {
                    message = connection.decode(message);
                }
                if (connection.hasEvents()) {
                    HeartbeatConnection.getOwnerForRead(connection).count(39);
                }
                connection.deliver(message);
            }
        } catch (Exception e) {
            if (connection.reader == this) {
                connection.log.logErrorText((short) 5, (short) 98, e.toString());
            }
        }
        HeartbeatConnection.onThreadStop(connection, this);
    }
}
