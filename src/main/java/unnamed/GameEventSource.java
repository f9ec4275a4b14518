/*
 * Base for sources that report statistics through an EventRelay. attach registers the source in
 * the owner's registry under getType. It then enables supportedEvents when that type appears in
 * config array 45, and hasEvents gates all statistics calls. Attaching null only clears owner and
 * leaves supportedEvents as it was.
 */
package unnamed;

public abstract class GameEventSource {
    protected EventRelay owner;
    public int[] supportedEvents;

    public abstract int getType();

    public final boolean hasEvents() {
        if (this.supportedEvents != null) {
            return true;
        }
        return false;
    }

    public final void attach(EventRelay owner) {
        this.owner = owner;
        if (this.owner != null) {
            this.owner.state.register(getType(), this);
            int found;
            // Enable the event types only if this source's type is listed under key 45
            search: {
                int[] types;
                if ((types = this.owner.config.getArray(45)) != null) {
                    for (int j = 0; j < types.length; j++) {
                        if (types[j] == getType()) {
                            found = 1;
                            break search;
                        }
                    }
                }
                found = 0;
            }
            if (found != 0) {
                this.supportedEvents = getEventTypes();
            }
        }
    }

    protected abstract int[] getEventTypes();
}
