package unnamed;

final class FrameAdvancer implements Asset {
    private final GameCanvas owner;

    FrameAdvancer(GameCanvas owner) {
        this.owner = owner;
    }

    public final void advance(int ticks) {
        if (owner.busy < owner.fadeLevel) {
            GameCanvas.showMenuFor(owner, ++owner.busy);
            owner.startTimer();
        }

    }
}
