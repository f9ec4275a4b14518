/*
 * Runnable queued by showNotify that asks the pump's controller, when one is set, to redraw with
 * argument 0.
 */
package unnamed;

final class ShowNotifyTask implements Runnable {
    private final GameEventPump owner;

    ShowNotifyTask(GameEventPump owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.controller != null) {
            owner.controller.requestRedraw(0);
        }
    }
}
