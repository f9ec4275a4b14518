package unnamed;

final class NoOpListener implements ConnectionListener {
  public final void onOpen() {
  }

  public final void onClose() {
  }

  public final void onConnected() {
  }

  public final void onReset() {
  }

  public final void onFlags(boolean idle, boolean started) {
  }

  public final void onStart() {
  }

  public final void onMessage(int id, Asset message) {
  }

  public final void onFinish() {
  }

  public final void onData(int id, boolean flag, String text, int code, byte[] data) {
  }
}
