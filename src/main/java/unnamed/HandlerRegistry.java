package unnamed;

import java.util.Hashtable;

/**
 * The event sources attached to an {@link EventRelay}, by type.
 */
public final class HandlerRegistry {
    private final Hashtable sources = new Hashtable();

    public final void register(int type, GameEventSource source) {
        sources.put(new Integer(type), source);
    }
}
