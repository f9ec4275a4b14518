/*
 * On each timeout, raises the canvas status by one, shows its timer menu and restarts the timer
 * until status reaches displayMode.
 */
package unnamed;

final class FrameAdvancer implements TimerTarget {
    private final GameCanvas owner;

    FrameAdvancer(GameCanvas owner) {
        this.owner = owner;
    }

    public final void onTimeout(int ticks) {
        if (owner.status < owner.displayMode) {
            GameCanvas.showTimerMenu(owner, ++owner.status);
            owner.startTimer();
        }

    }
}
