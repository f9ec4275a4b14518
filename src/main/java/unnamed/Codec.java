package unnamed;

/**
 * Writes the headers of outgoing messages and knows the incoming ones.
 */
public interface Codec {
    int getSessionId();

    /** Whether the session is ending; messages are still sent then. */
    boolean isDraining();

    /** Whether the client handles incoming messages with this command. */
    boolean supports(int command);

    /** Writes the header of an outgoing message with the given command. */
    void writeCommand(byte command, Asset packet);
}
