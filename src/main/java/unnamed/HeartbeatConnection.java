package unnamed;

import java.io.IOException;

public final class HeartbeatConnection extends BufferedPacketStream implements TimerTarget {
  private static final int[] stateMask;
  volatile ReaderThread reader = null;
  volatile WriterThread writer = null;
  private final Object timerLock = new Object();
  private int intervalMillis = -1;
  private long nextFireTime = 0L;
  private final Object taskLock = new Object();
  private int connectionId = -1;
  private ConnectThread pendingTask = null;
  private long deadline = Long.MAX_VALUE;
  private int timerHandle;
  private final ValueHolder hostHolder;
  private final ValueHolder portHolder;
  private int attempts = 0;
  private final ValueHolder stopFlag;
  private boolean restartRequested = false;
  private boolean active = true;

  static {
    stateMask = new int[]{powersOfTwo[1] | powersOfTwo[5], powersOfTwo[2] | powersOfTwo[0] | powersOfTwo[5], powersOfTwo[4] | powersOfTwo[5] | powersOfTwo[3], powersOfTwo[1], powersOfTwo[1] | powersOfTwo[5], powersOfTwo[6], 0};
  }

  public HeartbeatConnection(Log log, Network network, Codec codec, GameEventPump scheduler, Resources memory, ConnectionListener handler, String host, int port, ConnectionOptions options, EventRelay relay, IntMap config) {
    super(log, memory, codec, handler, network, scheduler, options, relay, config);
    this.hostHolder = new ValueHolder(host);
    this.portHolder = new ValueHolder(port);
    this.stopFlag = new ValueHolder(0L);
  }

  public final void startTimer() {
    this.setState(1);
  }

  public final void restartTimer() {
    if (this.hasEvents()) {
      this.owner.recordElapsed(52);
      this.owner.count(51);
    }

    this.restartRequested = true;
    synchronized (this.taskLock) {
      if (this.pendingTask != null) {
        ConnectThread task = this.pendingTask;
        Long delay;
        if ((delay = task.owner.config.getLong(46)) == null) {
          delay = new Long(10000L);
        }

        task.timerId = task.owner.scheduler.schedule(task, delay.longValue());
      }
    }
  }

  public final void setHostPort(String host, int port) {
    if (!this.hostHolder.getString().equals(host) || this.portHolder.getLong() != port) {
      this.stopFlag.setBoolean(true);
      this.hostHolder.setObject((Object) host);
      this.portHolder.setLong((long) port);
      this.reset();
      this.setState(1);
    }

  }

  public final void onTimeout(int timerId) {
    synchronized (this.timerLock) {
      if (this.timerHandle == timerId) {
        if (this.hasEvents()) {
          this.owner.count(45);
        }

        long now;
        if ((now = System.currentTimeMillis()) + 500L < this.nextFireTime) {
          this.timerHandle = this.scheduler.schedule(this, this.nextFireTime - now);
          this.deadline = this.nextFireTime;
        } else {
          Asset ping = new ByteBuffer(40);
          this.codec.writeCommand((byte) 66, ping);
          ping.writeInt(0);
          this.send(ping);
          this.timerHandle = this.scheduler.schedule(this, (long) this.intervalMillis);
          this.deadline = now + (long) this.intervalMillis;
          this.nextFireTime = this.deadline;
        }
      }

    }
  }

  public final void setInterval(short seconds) {
    synchronized (this.timerLock) {
      if (seconds < 0) {
        this.timerHandle = -1;
        this.nextFireTime = Long.MAX_VALUE;
        this.intervalMillis = -1;
        this.deadline = Long.MAX_VALUE;
      } else if (seconds * 1000 != this.intervalMillis) {
        this.intervalMillis = seconds * 1000;
        long now = System.currentTimeMillis();
        this.nextFireTime = now + (long) this.intervalMillis;
        if (this.nextFireTime < this.deadline) {
          this.timerHandle = this.scheduler.schedule(this, (long) this.intervalMillis);
          this.deadline = now + (long) this.intervalMillis;
        }
      }

    }
  }

  public final void cancelTimer() {
    if (this.hasEvents()) {
      this.owner.recordElapsed(50);
      this.owner.count(49);
    }

    this.restartRequested = true;
    synchronized (this.taskLock) {
      if (this.pendingTask != null) {
        this.pendingTask.timerId = -1;
      }

    }
  }

  protected final boolean setState(int newState) {
    synchronized (this.stateLock) {
      if (newState != this.state) {
        if (newState >= 0 && newState < powersOfTwo.length) {
          if ((powersOfTwo[newState] & stateMask[this.state]) == 0) {
            return false;
          }

          int previousState = this.state;
          this.state = newState;
          switch (newState) {
            case 0:
            case 3:
            case 4:
            case 6:
              this.writer = null;
              this.reader = null;
              this.network.closeConnection(this.connectionId);
              this.scheduler.cancel(this.timerHandle);
              this.setInterval((short) -1);
              synchronized (this.queueLock) {
                this.queueLock.notifyAll();
              }
              break;
            case 1:
              if (previousState != 3) {
                this.handler.onOpen();
              }

              (new ConnectThread(this)).start();
              break;
            case 2:
              int sessionId = this.codec.getSessionId();

              try {
                byte[] bytes = new byte[4];
                bytes[0] = (byte) (sessionId >> 24);
                bytes[1] = (byte) (sessionId >> 16);
                bytes[2] = (byte) (sessionId >> 8);
                bytes[3] = (byte) sessionId;
                this.writer.output.write(bytes);
                if (this.hasEvents()) {
                  this.owner.recordElapsed(57);
                  this.owner.count(58);
                }
              } catch (IOException e) {
                this.log.logException((short) 65, (new StringBuffer()).append("S: ").append(e.getMessage()).toString(), e);
              }

              this.handler.onConnected();
              break;
            case 5:
              this.pendingTask = null;
              this.reader = null;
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
    return new int[]{39, 40, 41, 42, 44, 45, 49, 50, 51, 52, 57, 58};
  }

  protected final long getWaitTime() {
    return 1000L;
  }

  protected final boolean checkThread(Thread thread) {
    boolean owned;
    synchronized (this.stateLock) {
      owned = this.writer == thread && (this.state == 2 || this.state == 5);
    }

    return owned;
  }

  private boolean isAwaitingFlush() {
    if (this.stopFlag.getBoolean()) {
      return true;
    } else {
      return !this.hasPending();
    }
  }

  static Object getTaskLock(HeartbeatConnection connection) {
    return connection.taskLock;
  }

  static ConnectThread getPendingTask(HeartbeatConnection connection) {
    return connection.pendingTask;
  }

  static ConnectThread setPendingTask(HeartbeatConnection connection, ConnectThread task) {
    connection.pendingTask = task;
    return task;
  }

  static EventRelay getOwner(HeartbeatConnection connection) {
    return connection.owner;
  }

  static EventRelay getOwnerForSend(HeartbeatConnection connection) {
    return connection.owner;
  }

  static boolean checkStopped(HeartbeatConnection connection) {
    return connection.isAwaitingFlush();
  }

  static int setConnectionId(HeartbeatConnection connection, int connectionId) {
    connection.connectionId = connectionId;
    return connectionId;
  }

  static EventRelay getOwnerForRead(HeartbeatConnection connection) {
    return connection.owner;
  }

  static ValueHolder getHostHolder(HeartbeatConnection connection) {
    return connection.hostHolder;
  }

  static ValueHolder getPortHolder(HeartbeatConnection connection) {
    return connection.portHolder;
  }

  static boolean isRestartRequested(HeartbeatConnection connection) {
    return connection.restartRequested;
  }

  static int getConnectionId(HeartbeatConnection connection) {
    return connection.connectionId;
  }

  static boolean isActive(HeartbeatConnection connection) {
    return connection.active;
  }

  static int getAttempts(HeartbeatConnection connection) {
    return connection.attempts;
  }

  static int nextAttempt(HeartbeatConnection connection) {
    return connection.attempts++;
  }

  static boolean clearActive(HeartbeatConnection connection) {
    connection.active = false;
    return false;
  }

  static Object getTimerLock(HeartbeatConnection connection) {
    return connection.timerLock;
  }

  static int getIntervalMillis(HeartbeatConnection connection) {
    return connection.intervalMillis;
  }

  static long setNextFireTime(HeartbeatConnection connection, long nextFireTime) {
    connection.nextFireTime = nextFireTime;
    return nextFireTime;
  }

  static void onThreadStop(HeartbeatConnection connection, Thread thread) {
    boolean stopped = false;
    synchronized (connection.stateLock) {
      if (connection.writer == thread || connection.reader == thread) {
        connection.setState(4);
        stopped = true;
      }
    }

    if (stopped) {
      connection.markPending();
      connection.handler.onFlags(connection.isAwaitingFlush(), connection.isStarted());
    }
  }
}
