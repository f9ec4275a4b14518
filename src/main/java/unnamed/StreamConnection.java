package unnamed;

public final class StreamConnection extends BufferedPacketStream implements TimerTarget {
  private static final int[] stateMask = new int[]{powersOfTwo[2] | powersOfTwo[5], 0, powersOfTwo[0] | powersOfTwo[5] | powersOfTwo[3], powersOfTwo[2], 0, powersOfTwo[6], 0};
  private ExchangeThread primaryThread = null;
  private ExchangeThread secondaryThread = null;
  private int retryCount = 0;
  private int pingTimerId = -1;
  private boolean connected = false;
  private volatile String baseUrl;
  private final Object countLock = new Object();
  private int requestCounter = 0;
  private volatile boolean secondaryDisabled = false;
  private volatile long retryDelay = 3000L;
  private final Object sleepLock = new Object();
  private boolean backoffActive = false;
  private long backoffUntil = 0L;
  private final Object idleLock = new Object();
  private boolean stopped = false;
  private int pendingCount = 0;
  private final Object threadLock = new Object();

  public StreamConnection(Log log, Network network, Codec codec, Resources memory, GameEventPump scheduler, String host, int port, ConnectionListener handler, ConnectionOptions options, EventRelay relay, IntMap config) {
    super(log, memory, codec, handler, network, scheduler, options, relay, config);
    this.secondaryDisabled = false;
    this.setHostPort(host, port);
  }

  public final void startTimer() {
    this.setState(2);
    this.pingTimerId = this.scheduler.schedule(this, 30000L);
  }

  public final void restartTimer() {
    this.pingTimerId = this.scheduler.schedule(this, 30000L);
  }

  public final void setHostPort(String host, int port) {
    if (port == 80) {
      this.baseUrl = (new StringBuffer()).append("http://").append(host).append("/").toString();
    } else {
      this.baseUrl = (new StringBuffer()).append("http://").append(host).append(":").append(port).append("/").toString();
    }
  }

  public final void onTimeout(int timerId) {
    if (this.pingTimerId == timerId && this.isOpen()) {
      boolean stale;
      synchronized (this.threadLock) {
        stale = this.primaryThread != null && this.primaryThread.isStale() || this.secondaryThread != null && this.secondaryThread.isStale() || !this.connected;
      }

      if (stale) {
        this.setState(0);
        this.handler.onFlags(!this.hasPending(), this.isStarted());
      } else {
        this.pingTimerId = this.scheduler.schedule(this, 30000L);
      }

    }
  }

  public final void setInterval(short seconds) {
  }

  public final void cancelTimer() {
    this.scheduler.cancel(this.pingTimerId);
  }

  protected final boolean setState(int newState) {
    synchronized (this.stateLock) {
      if (newState != this.state) {
        if (newState >= 0 && newState < powersOfTwo.length) {
          if ((powersOfTwo[newState] & stateMask[this.state]) == 0) {
            return false;
          }

          this.state = newState;
          switch (newState) {
            case 0:
              this.stopThreads();
              break;
            case 2:
              this.retryCount = 2;
              this.handler.onOpen();
              synchronized (this.threadLock) {
                this.primaryThread = new ExchangeThread(this);
                this.primaryThread.start();
                if (!this.secondaryDisabled) {
                  this.secondaryThread = new ExchangeThread(this);
                  this.secondaryThread.start();
                }
              }

              this.handler.onConnected();
              break;
            case 3:
              this.stopThreads();
              break;
            case 5:
              break;
            case 6:
              this.stopThreads();
              break;
            default:
              return false;
          }

          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  protected final int[] getEventTypes() {
    return new int[0];
  }

  protected final long getWaitTime() {
    return 5000L;
  }

  protected final boolean checkThread(Thread thread) {
    boolean owned;
    synchronized (this.threadLock) {
      owned = thread == this.primaryThread && this.primaryThread.running || thread == this.secondaryThread && this.secondaryThread.running;
    }

    return owned;
  }

  private boolean isActive() {
    boolean active;
    synchronized (this.stateLock) {
      active = this.state == 2 || this.state == 5;
    }

    return active;
  }

  private int nextRequestId() {
    synchronized (this.countLock) {
      return ++this.requestCounter;
    }
  }

  private void stopThreads() {
    this.scheduler.cancel(this.pingTimerId);
    synchronized (this.threadLock) {
      if (this.primaryThread != null) {
        this.primaryThread.running = false;
      }

      if (this.secondaryThread != null) {
        this.secondaryThread.running = false;
      }

      this.primaryThread = null;
      this.secondaryThread = null;
    }

    synchronized (this.queueLock) {
      this.queueLock.notifyAll();
    }
  }

  static boolean isStateActive(StreamConnection connection) {
    return connection.isActive();
  }

  static boolean isSingleThread(StreamConnection connection) {
    return connection.secondaryDisabled;
  }

  static long getRetryDelay(StreamConnection connection) {
    return connection.retryDelay;
  }

  static int getPendingCount(StreamConnection connection) {
    return connection.pendingCount;
  }

  static int incrementPendingCount(StreamConnection connection) {
    return ++connection.pendingCount;
  }

  static Object getSleepLock(StreamConnection connection) {
    return connection.sleepLock;
  }

  static boolean isBackoffActive(StreamConnection connection) {
    return connection.backoffActive;
  }

  static boolean clearBackoff(StreamConnection connection) {
    connection.backoffActive = false;
    return false;
  }

  static long getBackoffUntil(StreamConnection connection) {
    return connection.backoffUntil;
  }

  static boolean isStopped(StreamConnection connection) {
    return connection.stopped;
  }

  static Object getIdleLock(StreamConnection connection) {
    return connection.idleLock;
  }

  static int requestId(StreamConnection connection) {
    return connection.nextRequestId();
  }

  static String getBaseUrl(StreamConnection connection) {
    return connection.baseUrl;
  }

  static Object getThreadLock(StreamConnection connection) {
    return connection.threadLock;
  }

  static ExchangeThread getPrimaryThread(StreamConnection connection) {
    return connection.primaryThread;
  }

  static ExchangeThread getSecondaryThread(StreamConnection connection) {
    return connection.secondaryThread;
  }

  static void dropSecondary(StreamConnection connection) {
    synchronized (connection.threadLock) {
      connection.secondaryThread.running = false;
      connection.secondaryThread = null;
      connection.secondaryDisabled = true;
    }
  }

  static void setRetryDelay(StreamConnection connection, boolean fast) {
    if (fast) {
      connection.retryDelay = 500L;
    } else {
      connection.retryDelay = 3000L;
    }

  }

  static boolean markConnected(StreamConnection connection) {
    connection.connected = true;
    return true;
  }

  static int resetRetryCount(StreamConnection connection) {
    connection.retryCount = 0;
    return 0;
  }

  static int getRetryCount(StreamConnection connection) {
    return connection.retryCount;
  }

  static void handleRetry(StreamConnection connection) {
    if (++connection.retryCount > 3) {
      if (connection.setState(0)) {
        connection.handler.onFlags(!connection.hasPending(), connection.isStarted());
      }
    } else {
      connection.backoffUntil = System.currentTimeMillis() + 5000L;
      connection.backoffActive = true;
    }

  }

  static int decrementPendingCount(StreamConnection connection) {
    return --connection.pendingCount;
  }

  static boolean markStopped(StreamConnection connection) {
    connection.stopped = true;
    return true;
  }
}
