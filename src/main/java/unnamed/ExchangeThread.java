package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ExchangeThread extends Thread {
  volatile boolean running;
  private long lastActive;
  private long idleSince;
  private final StreamConnection owner;

  ExchangeThread(StreamConnection owner) {
    this.owner = owner;
    this.running = true;
    this.lastActive = 0L;
    this.idleSince = 0L;
  }

  public final boolean isStale() {
    synchronized (this) {
      return this.lastActive != 0L && this.lastActive + 45000L < System.currentTimeMillis();
    }
  }

  public final void run() {
    ObjectList packets = new ObjectList();

    while (StreamConnection.isStateActive(this.owner) && this.running) {
      synchronized (this.owner.queueLock) {
        if (this.owner.isIdle()) {
          try {
            if (StreamConnection.isSingleThread(this.owner)) {
              this.owner.queueLock.wait(StreamConnection.getRetryDelay(this.owner));
            } else if (StreamConnection.getPendingCount(this.owner) != 0 || !this.owner.isReadyFlagged()) {
              this.owner.queueLock.wait();
            }
          } catch (InterruptedException e) {
            continue;
          }

          if (!this.running) {
            return;
          }

          while (StreamConnection.isSingleThread(this.owner) && StreamConnection.getPendingCount(this.owner) > 0) {
            try {
              this.owner.queueLock.wait(StreamConnection.getRetryDelay(this.owner));
            } catch (InterruptedException e) {
            }
          }

          if (this.owner.isReadyFlagged()) {
            this.owner.setPaused(true);
          }
        }

        StreamConnection.incrementPendingCount(this.owner);
      }

      if (!this.owner.isOpen()) {
        this.owner.setPaused(false);
      }

      int totalLength = 0;
      boolean notifyWaiters = false;
      synchronized (StreamConnection.getSleepLock(this.owner)) {
        if (StreamConnection.isBackoffActive(this.owner)) {
          try {
            long delay;
            if (!StreamConnection.clearBackoff(this.owner) && (delay = StreamConnection.getBackoffUntil(this.owner) - System.currentTimeMillis()) > 0L) {
              Thread.sleep(delay);
            }
          } catch (InterruptedException e) {
            synchronized (this.owner.queueLock) {
              StreamConnection.decrementPendingCount(this.owner);
            }
            continue;
          }
        }

        packets.clear();

        try {
          Thread.sleep(30L);
        } catch (InterruptedException e) {
        }

        Thread current = Thread.currentThread();

        for (Asset packet = this.owner.takePacket(65000, current); packet != null; packet = this.owner.takePacket(65000 - totalLength, current)) {
          totalLength += packet.remaining();
          packets.add(packet);
        }

        if (packets.isEmpty() && this.owner.isPaused()) {
          Asset keepAlive = this.owner.createPacket((byte) 32);
          totalLength += keepAlive.remaining();
          packets.add(keepAlive);
          this.owner.setPaused(false);
        }

        if (this.owner.isIdle()) {
          notifyWaiters = true;
        }
      }

      if (totalLength > 0) {
        boolean failed = true;
        int requestId = 0;

        try {
          boolean forceFastRetry = false;
          if (StreamConnection.isSingleThread(this.owner)) {
            Asset first = (Asset) packets.get(0);
            if (packets.size != 1 || first.getData()[first.getPosition() + 2] != 32) {
              forceFastRetry = true;
            }
          }

          if (!StreamConnection.isStopped(this.owner) && !StreamConnection.isSingleThread(this.owner)) {
            synchronized (StreamConnection.getIdleLock(this.owner)) {
              this.idleSince = System.currentTimeMillis();
            }
          }

          requestId = StreamConnection.requestId(this.owner);
          int connectionId = this.sendRequest(packets, totalLength, StreamConnection.getBaseUrl(this.owner), requestId);
          if (!StreamConnection.isStopped(this.owner) && !StreamConnection.isSingleThread(this.owner)) {
            synchronized (StreamConnection.getIdleLock(this.owner)) {
              this.idleSince = 0L;
              boolean stalled;
              synchronized (StreamConnection.getThreadLock(this.owner)) {
                stalled = StreamConnection.getPrimaryThread(this.owner) != null && StreamConnection.getPrimaryThread(this.owner).idleSince != 0L && System.currentTimeMillis() - StreamConnection.getPrimaryThread(this.owner).idleSince > 15000L || StreamConnection.getSecondaryThread(this.owner) != null && StreamConnection.getSecondaryThread(this.owner).idleSince != 0L && System.currentTimeMillis() - StreamConnection.getSecondaryThread(this.owner).idleSince > 15000L;
              }

              if (stalled) {
                StreamConnection.dropSecondary(this.owner);
                this.owner.log.logError((short) 5, (short) 88);
              }
            }
          }

          failed = false;
          boolean received = this.processResponse(connectionId);
          if (StreamConnection.isSingleThread(this.owner)) {
            StreamConnection.setRetryDelay(this.owner, received || forceFastRetry);
          }

          synchronized (StreamConnection.getSleepLock(this.owner)) {
            StreamConnection.markConnected(this.owner);
            StreamConnection.resetRetryCount(this.owner);
          }
        } catch (SecurityException e) {
          this.owner.setState(0);
          this.owner.handler.onReset();
        } catch (Throwable e) {
          synchronized (StreamConnection.getSleepLock(this.owner)) {
            try {
              long sinceStart = this.owner.isStarted() ? System.currentTimeMillis() - this.owner.lastActiveMillis : -1L;
              this.owner.log.logErrorText((short) 5, (short) 97, (new StringBuffer()).append(requestId).append(",").append(StreamConnection.getRetryCount(this.owner)).append(",[").append(e.getMessage()).append("],lastCon:").append(sinceStart).toString());
            } catch (Throwable ignored) {
            }

            StreamConnection.handleRetry(this.owner);
            failed = true;
          }
        }

        synchronized (StreamConnection.getSleepLock(this.owner)) {
          if (failed) {
            this.owner.markPending();
            notifyWaiters = false;
          }
        }
      }

      synchronized (this.owner.queueLock) {
        StreamConnection.decrementPendingCount(this.owner);
      }

      if (notifyWaiters) {
        synchronized (this.owner.waitLock) {
          this.owner.waitLock.notifyAll();
        }
      }
    }

  }

  private boolean processResponse(int connectionId) throws IOException {
    DataInputStream input = null;

    try {
      try {
        int responseCode;
        switch (responseCode = this.owner.network.getResponseCode(connectionId)) {
          case 200:
            input = this.owner.network.openInputStream(connectionId);
            long length;
            if ((length = this.owner.network.getLength(connectionId)) == -1L) {
              // unknown length: read 2-byte length-prefixed messages until the stream ends
              boolean result = false;

              while (true) {
                int high;
                int header;
                if ((high = input.read()) < 0) {
                  header = -1;
                } else {
                  int low;
                  if ((low = input.read()) < 0) {
                    throw new IOException("E206");
                  }

                  header = high << 8 | low;
                }

                if (header == -1) {
                  return result;
                }

                result |= this.readChunk(input, header);
              }
            }

            return this.readRecords(input, length);
          case 404:
            this.owner.clearFlags();
            if (this.owner.getState() == 0) {
              this.owner.handler.onFlags(true, this.owner.isStarted());
            } else {
              this.owner.handler.onStart();
            }

            break;
          default:
            throw new IOException((new StringBuffer()).append("ECODE: ").append(responseCode).toString());
        }
      } catch (Throwable e) {
        throw new IOException((new StringBuffer()).append("E204,").append(e).toString());
      }
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Throwable ignored) {
        }
      }

      this.owner.network.closeConnection(connectionId);
    }

    return false;
  }

  private int sendRequest(ObjectList packets, int length, String baseUrl, int requestId) throws IOException {
    int connectionId = -1;
    OutputStream output = null;
    String url = (new StringBuffer()).append(baseUrl).append("v1/").append(this.owner.codec.getSessionId()).append("/").append(StreamConnection.isSingleThread(this.owner) ? "p/" : "").append(requestId).toString();
    int packetIndex = -1;

    try {
      synchronized (this) {
        this.lastActive = System.currentTimeMillis();
      }

      this.owner.handler.onFinish();
      connectionId = this.owner.network.openConnection(url);
      this.owner.markStarted();
      synchronized (this) {
        this.lastActive = 0L;
      }

      this.owner.network.connect(connectionId);
      this.owner.network.setHeader(connectionId, "Content-Type", this.owner.getOptions().contentType);
      this.owner.network.setHeader(connectionId, "Connection", "keep-alive");
      this.owner.network.setHeader(connectionId, "Content-Length", String.valueOf(length));
      output = this.owner.network.openOutputStream(connectionId);
      if (packets != null) {
        for (packetIndex = 0; packetIndex < packets.size; ++packetIndex) {
          Asset packet = (Asset) packets.get(packetIndex);
          output.write(packet.getData(), packet.getPosition(), packet.remaining());
        }
      }

      output.close();
      return connectionId;
    } catch (SecurityException e) {
      throw e;
    } catch (Throwable e) {
      if (output != null) {
        try {
          output.close();
        } catch (Throwable ignored) {
        }
      }

      if (connectionId != -1) {
        try {
          this.owner.network.closeConnection(connectionId);
        } catch (Throwable ignored) {
        }
      }

      throw new IOException((new StringBuffer()).append("E203,(").append(e).append("),hconId:").append(connectionId).append(",OS:").append(output != null).append(",msgInd:").append(packetIndex).append(",url:").append(url).toString());
    }
  }

  private boolean handleMessage(Asset message) {
    int start = message.getPosition();
    byte type = message.readByte();
    // type 28 carries control flags for the connection
    if (type == 28) {
      message.readInt();
      byte flags;
      if (((flags = message.readByte()) & 8) != 0 && !StreamConnection.isSingleThread(this.owner)) {
        StreamConnection.dropSecondary(this.owner);
      }

      if ((flags & 4) != 0) {
        StreamConnection.markStopped(this.owner);
      }

      if ((flags & 2) != 0 && this.owner.setState(0)) {
        this.owner.handler.onFlags(!this.owner.hasPending(), this.owner.isStarted());
      }
    }

    message.setPosition(start);
    return this.owner.deliver(message);
  }

  private boolean readChunk(DataInputStream input, int header) throws IOException {
    int length;
    boolean encoded;
    // the high bit of the header marks an encoded message
    if ((header & 0x8000) == 0) {
      length = header;
      encoded = false;
    } else {
      length = header & 32767;
      encoded = true;
    }

    if (length > 0) {
      if (length > 15000) {
        throw new IOException((new StringBuffer()).append("MTL:").append(length).toString());
      } else {
        byte[] buffer;
        if ((buffer = this.owner.memory.allocate(length)) == null) {
          throw new IOException((new StringBuffer()).append("E202, ML:").append(length).toString());
        } else {
          input.readFully(buffer);
          if (encoded) {
            return this.handleMessage(this.owner.decode(new ByteBuffer(buffer)));
          } else {
            return this.handleMessage(new ByteBuffer(buffer));
          }
        }
      }
    } else {
      return false;
    }
  }

  private boolean readRecords(DataInputStream input, long contentLength) throws IOException {
    long remaining = contentLength;
    int messageLength = -1;
    boolean result = false;

    short header;
    for (header = -1; remaining >= 2L; remaining -= (long) (messageLength + 2)) {
      messageLength = (header = input.readShort()) & 32767;
      if (messageLength > remaining - 2L) {
        throw new IOException((new StringBuffer()).append("E205,ML:").append(messageLength).append(",RL:").append(remaining).append(",CL:").append(contentLength).toString());
      }

      result |= this.readChunk(input, header);
    }

    if (remaining != 0L) {
      throw new IOException((new StringBuffer()).append("E201,ML:").append(messageLength).append(",RL:").append(remaining).append(",CL:").append(contentLength).toString());
    } else {
      return result;
    }
  }
}
