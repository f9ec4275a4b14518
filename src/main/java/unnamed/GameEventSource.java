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
            EventRelay relay = this.owner;
            GameEventSource self = this;
            EventRelay source = relay;
            relay.state.register(self.getType(), self);
            GameEventSource candidate = self;
            int found;
            // Enable the event types only if this source's type is listed under key 45
            search: {
                int[] types;
                if ((types = source.config.getArray(45)) != null) {
                    for (int j = 0; j < types.length; j++) {
                        if (types[j] == candidate.getType()) {
                            found = 1;
                            break search;
                        }
                    }
                }
                found = 0;
            }
            if (found != 0) {
                self.supportedEvents = self.getEventTypes();
            }
        }
    }

    protected abstract int[] getEventTypes();
}
