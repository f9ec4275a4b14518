/*
 * Implements a sequenced packet channel; subclasses supply the state transitions, thread check and
 * wait time. Outgoing packets pass through send and process, which stamp a length and a sequence
 * number and append them to pendingQueue, where a sending thread collects them with takePacket.
 * Sequenced entries stay queued until the peer's acknowledged base, carried in the high 16 bits of
 * each incoming sequence field, lets removeExpired drop them. Incoming packets go through deliver
 * and enqueue, which hold out-of-order arrivals in a 20-slot window and pass them to the listener
 * in sequence order. Where two locks are held, stateLock comes before queueLock and queueLock
 * before pendingLock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class BufferedPacketStream extends GameEventSource implements Channel {
    static final int[] powersOfTwo;
    protected long lastActiveMillis;
    final Network network;
    /**
     * Read through getState under stateLock; 2 counts as open and 5 as awaiting flush, the close
     * paths end at 6, and the subclass's setState makes the transitions.
     */
    int state;
    final Object stateLock;
    ConnectionListener handler;
    final Log log;
    final Resources memory;
    final IntMap config;
    final Object waitLock;
    final Object queueLock;
    final GameEventPump scheduler;
    final Codec codec;
    private InputStream decoder;
    private final DecoderInput decoderInput;
    private boolean started;
    private final Object startLock;
    private boolean paused;
    /**
     * Reorder window for incoming packets: slot i holds the packet numbered expected plus i, and
     * pendingIds holds the command byte read from it, so slot 0 is the next one in order.
     */
    private final Asset[] pendingPackets;
    private final int[] pendingIds;
    private final Object pendingLock;
    /**
     * Last incoming number delivered in order; it wraps below 61999 and goes back to the peer in
     * the high 16 bits of every outgoing sequence field.
     */
    private int sequenceBase;
    private boolean endOfStream;
    /**
     * Next outgoing number, cycling from 1 to 61999; 0 is kept for packets without a sequence.
     */
    private int sequence;
    /**
     * Outgoing packets in send order, paired index for index with pendingTimes, which holds each
     * packet's 16-bit number or 0.
     */
    private final ObjectList pendingQueue;
    private final IntList pendingTimes;
    /**
     * Index in pendingQueue of the next packet takePacket hands out, or -1 when none is waiting;
     * entries before it were sent but are not yet acknowledged.
     */
    private int headIndex;
    /**
     * Set by markPending while ready; the next takePacket then returns a fresh command 39 packet
     * instead of the queue head.
     */
    private boolean signalled;
    private boolean ready;
    /**
     * Total length of packets held in the reorder window; enqueue refuses to buffer past 70000.
     */
    private int pendingBytes;
    private ConnectionOptions options;
    
    static {
        powersOfTwo = new int[] { 1, 2, 4, 8, 16, 32, 64 };
    }
    
    @Override
    public final boolean isReady() {
        if (this.isOpen() && this.ready) {
            return true;
        }
        return false;
    }
    
    public final void halt() {
        // Waits a bounded time for the outgoing queue to empty before moving to state 3.
        this.waitForQueue();
        this.setState(3);
    }
    
    @Override
    public final void terminate() {
        // Only a stream in state 5, as left by flushQueue, gets the bounded wait for the queue
        // before it closes.
        if (this.isAwaitingFlush()) {
            this.waitForQueue();
        }
        this.setState(6);
    }
    
    public final void send(final Asset packet) {
        // Packets are queued in states 1 to 4, and in other states only while the codec reports
        // draining; the codec is not asked in states 1 and 2. Each packet arrives in write mode
        // and is flipped before process stamps it.
        final int currentState = this.getState();
        boolean draining = false;
        if (currentState != 2 && currentState != 1) {
            draining = this.codec.isDraining();
        }
        if (currentState != 2 && currentState != 3 && currentState != 4 && currentState != 1 && !draining) {
            return;
        }
        packet.flip();
        this.process(packet);
    }
    
    public final void send(final short onSuccess, final Asset data, final byte flags, final short onFail) {
        // After the codec's command 54 header come onSuccess, flags and onFail, then the payload
        // length as an int and its bytes; capacity is the payload plus 40 bytes.
        final Asset packet = new ByteBuffer(40 + data.remaining());
        this.codec.writeCommand((byte)54, packet);
        packet.writeShort(onSuccess);
        packet.writeByte(flags);
        packet.writeShort(onFail);
        final byte[] bytes = data.remainingBytes();
        packet.writeInt(bytes.length);
        packet.writeBytesRange(bytes, 0, bytes.length);
        this.send(packet);
    }
    
    public final boolean isPaused() {
        synchronized (this.queueLock) {
            return this.paused;
        }
    }
    
    @Override
    public final int getType() {
        return 6;
    }
    
    public final ConnectionOptions getOptions() {
        return this.options;
    }
    
    @Override
    public final boolean isOpen() {
        if (this.getState() == 2) {
            return true;
        }
        return false;
    }
    
    @Override
    public final void abort() {
        // The listener is swapped for a no-op one first so the old listener gets no more messages,
        // and the state passes through 5 before reaching 6.
        this.handler = new NoOpListener();
        this.setState(5);
        this.setState(6);
    }
    
    @Override
    public final void signalReady() {
        synchronized (this.queueLock) {
            this.ready = true;
            this.queueLock.notify();
        }
    }
    
    @Override
    public final void reset() {
        // Clears the outgoing queue, flags and reorder window and restarts numbering at 1 with
        // base 0.
        synchronized (this.queueLock) {
            this.paused = false;
            this.signalled = false;
            this.ready = false;
            this.pendingQueue.clear();
            this.pendingTimes.clear();
            this.headIndex = -1;
            synchronized (this.pendingLock) {
                for (int idx = 0; idx < 20; ++idx) {
                    this.pendingPackets[idx] = null;
                }
                this.pendingBytes = 0;
                this.sequence = 1;
                this.sequenceBase = 0;
            }
        }
    }
    
    public final void setOptions(final ConnectionOptions options) {
        this.options = options;
    }
    
    @Override
    public final void flushQueue() {
        // isOpen is read before setState(5) because afterwards the state is no longer 2. An open,
        // ready stream queues a command 10 packet, after which process drops all later sends;
        // otherwise it goes straight to 6.
        final boolean wasOpen = this.isOpen();
        this.setState(5);
        if (wasOpen && this.ready) {
            final Asset packet = new ByteBuffer(40);
            this.codec.writeCommand((byte)10, packet);
            packet.flip();
            this.process(packet);
        }
        else {
            this.setState(6);
        }
    }
    
    protected abstract boolean setState(final int newState);
    
    protected abstract long getWaitTime();
    
    protected abstract boolean checkThread(final Thread thread);
    
    protected final void markStarted() {
        synchronized (this.startLock) {
            this.started = true;
        }
        this.lastActiveMillis = System.currentTimeMillis();
    }
    
    /**
     * The decoder is built lazily once and reused; the method is synchronized because
     * decoderInput.source is swapped on each call. With no configured buffer size an error is
     * logged and 16384 is used; a failing constructor is logged and rethrown as an IOException
     * reporting free memory.
     */
    protected final synchronized Asset decode(final Asset input) throws IOException {
        if (this.decoder == null) {
            int bufferSize;
            if (this.memory.getBufferSize() == null) {
                this.log.logError((short)3, (short)154);
                bufferSize = 16384;
            }
            else {
                bufferSize = this.memory.getBufferSize();
            }
            try {
                this.decoder = new Lzma2Decoder(this.decoderInput, bufferSize, this.memory);
            }
            catch (Exception ex) {
                this.log.logError((short)2, (short)155);
                throw new IOException("LZMA2 decoder allocation failed. Probably not enough memory. Free Memory=" + this.memory.getFreeMemory());
            }
        }
        this.decoderInput.source = input;
        // The output array is sized from what the decoder reports available once the new input is
        // attached.
        final byte[] bs = this.memory.allocateBuffer(this.decoder.available());
        this.decoder.read(bs);
        return new ByteBuffer(bs);
    }
    
    protected final boolean isStarted() {
        synchronized (this.startLock) {
            return this.started;
        }
    }
    
    protected final int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }
    
    /**
     * Returns null when checkThread rejects the caller, the queue has no head, or the head is
     * larger than limit bytes, in which case it stays queued. A pending signal takes priority and
     * yields a new command 39 packet.
     */
    protected final Asset takePacket(final int limit, final Thread thread) {
        int pendingFlag = 0;
        synchronized (this.stateLock) {
            synchronized (this.queueLock) {
                if (!this.checkThread(thread)) {
                    return null;
                }
                if (this.signalled) {
                    this.signalled = false;
                    pendingFlag = 1;
                }
            }
        }
        synchronized (this.queueLock) {
            if (pendingFlag == 0) {
                if (this.headIndex < 0) {
                    return null;
                }
                Asset head;
                if ((head = (Asset)this.pendingQueue.get(this.headIndex)).remaining() > limit) {
                    return null;
                }
                // Number 0 marks an unsequenced packet, which leaves the queue as soon as it is
                // taken; sequenced ones stay until removeExpired sees them acknowledged. Example:
                // times [0, 7] with head 0: the first take removes entry 0, leaving [7] with head
                // 0; the next take advances head to 1, past the end, so it becomes -1.
                if (this.pendingTimes.get(this.headIndex) == 0) {
                    this.pendingQueue.removeAt(this.headIndex);
                    this.pendingTimes.removeAt(this.headIndex);
                }
                else {
                    ++this.headIndex;
                }
                if (this.pendingQueue.size <= this.headIndex) {
                    this.headIndex = -1;
                }
                return head;
            }
            return this.createPacket((byte)39);
        }
    }
    
    /**
     * True only when takePacket has neither a queued packet nor a command 39 signal to return.
     */
    protected final boolean isIdle() {
        synchronized (this.queueLock) {
            return this.headIndex < 0 && !this.signalled;
        }
    }
    
    protected final boolean hasPending() {
        synchronized (this.queueLock) {
            return this.headIndex >= 0;
        }
    }
    
    protected final boolean isReadyFlagged() {
        return this.ready;
    }
    
    /**
     * Reads the command byte and the 32-bit sequence field. An unsequenced packet is dispatched at
     * once; otherwise consecutive filled slots from 0 are dispatched, both arrays shift left by
     * that count, and sequenceBase advances by it. Returns true if any packet reached the
     * listener.
     */
    protected final boolean deliver(final Asset packet) {
        final byte command = packet.readByte();
        final boolean enqueued = this.enqueue(command, packet.readInt(), packet);
        boolean result = false;
        if (enqueued) {
            result = this.dispatch(packet, command);
        }
        else {
            synchronized (this.pendingLock) {
                int idx;
                Asset pending;
                for (idx = 0; idx < this.pendingPackets.length && (pending = this.pendingPackets[idx]) != null; ++idx) {
                    this.pendingBytes -= pending.length();
                    result |= this.dispatch(pending, this.pendingIds[idx]);
                }
                if (idx != 0) {
                    System.arraycopy(this.pendingPackets, idx, this.pendingPackets, 0, this.pendingPackets.length - idx);
                    System.arraycopy(this.pendingIds, idx, this.pendingIds, 0, this.pendingIds.length - idx);
                    int length;
                    for (int i = (length = this.pendingPackets.length) - idx; i < length; ++i) {
                        this.pendingPackets[i] = null;
                    }
                    this.sequenceBase += idx;
                }
                // Numbers run from 1 to 61999, so the base wraps by 61999: base 61998 receiving
                // 61999 reaches 61999, becomes 0, and makes 1 the next expected.
                if (this.sequenceBase >= 61999) {
                    this.sequenceBase -= 61999;
                }
            }
        }
        return result;
    }
    
    /**
     * Builds a packet holding only the codec header and stamps it; commands 39 and 32 get number
     * 0. The packet is returned without entering pendingQueue.
     */
    protected final Asset createPacket(final byte command) {
        final Asset packet = new ByteBuffer(40);
        this.codec.writeCommand(command, packet);
        packet.flip();
        this.assignSequence(packet);
        return packet;
    }
    
    /**
     * Rewinds headIndex to 0 so every unacknowledged packet still queued is handed out again, and
     * if ready arms a command 39 packet; notifyAll wakes all threads waiting on queueLock.
     */
    protected final void markPending() {
        synchronized (this.queueLock) {
            if (this.ready) {
                this.signalled = true;
            }
            if (!this.pendingQueue.isEmpty()) {
                this.headIndex = 0;
            }
            this.queueLock.notifyAll();
        }
    }
    
    protected final void setPaused(final boolean paused) {
        synchronized (this.queueLock) {
            this.paused = paused;
        }
    }
    
    protected final void clearFlags() {
        synchronized (this.queueLock) {
            this.signalled = false;
            this.paused = false;
        }
        this.ready = false;
    }
    
    /**
     * Drops entries from the front while the oldest number is no later than time and at most 2000
     * below it, or is at least 2000 above it, which covers numbers from before a wrap. Example:
     * time 10 with [8, 9, 10, 11] drops three and stops at 11; time 5 drops 61998. headIndex falls
     * by one per removal and, if a head existed and entries remain, is clamped to 0.
     */
    private void removeExpired(final int time) {
        synchronized (this.queueLock) {
            final int hadHead = (this.headIndex >= 0) ? 1 : 0;
            while (!this.pendingQueue.isEmpty() && ((this.pendingTimes.get(0) <= time && this.pendingTimes.get(0) + 2000 >= time) || this.pendingTimes.get(0) >= time + 2000)) {
                this.pendingQueue.removeAt(0);
                this.pendingTimes.removeAt(0);
                --this.headIndex;
            }
            if (hadHead != 0 && !this.pendingQueue.isEmpty() && this.headIndex < 0) {
                this.headIndex = Math.max(this.headIndex, 0);
            }
        }
    }
    
    private boolean dispatch(final Asset packet, final int id) {
        // Ids the codec does not support are discarded and reported as false.
        if (this.codec.supports(id)) {
            this.handler.onMessage(id, packet);
            return true;
        }
        return false;
    }
    
    private boolean isAwaitingFlush() {
        synchronized (this.stateLock) {
            return this.state == 5;
        }
    }
    
    // High 16 bits carry the acknowledged base, low 16 bits the new sequence number.
    private int nextSequence(final boolean hasSequence) {
        synchronized (this.pendingLock) {
            int seq;
            if (hasSequence) {
                // Example: base 3 and sequence 7 return 0x00030007 and leave sequence at 8.
                if (this.sequence >= 62000) {
                    this.sequence = 1;
                }
                seq = this.sequence++;
            }
            else {
                seq = 0;
            }
            return this.sequenceBase << 16 & 0xFFFF0000 | seq;
        }
    }
    
    /**
     * Stamps in place: the length minus the 2-byte length field goes first, the command byte
     * decides whether a number is drawn, and the reads step past the header fields so the sequence
     * int lands after them, 38 bytes of fields for command 1 and 8 otherwise. The position is
     * restored and the low 16 bits are returned for pendingTimes.
     */
    private int assignSequence(final Asset packet) {
        final short length = (short)(packet.remaining() - 2);
        final int position = packet.getPosition();
        packet.writeShort(length);
        final byte command = packet.readByte();
        final boolean hasSequence = command != 39 && command != 32;
        if (command == 1) {
            packet.readInt();
            packet.readLong();
            packet.readLong();
            packet.readLong();
            packet.readShort();
            packet.readLong();
        }
        else {
            packet.readLong();
        }
        final int seq = this.nextSequence(hasSequence);
        packet.writeInt(seq);
        packet.setPosition(position);
        return seq & 0xFFFF;
    }
    
    // Returns true for unsequenced packets; sequenced ones are buffered by their distance from the expected number.
    private boolean enqueue(final int command, final int sequenceField, final Asset packet) {
        final int id = sequenceField & 0xFFFF;
        // The high half is the peer's acknowledged base, so acknowledged outgoing packets are
        // dropped before the incoming number is placed.
        this.removeExpired(sequenceField >> 16 & 0xFFFF);
        boolean resend = false;
        synchronized (this.pendingLock) {
            final int expected = (this.sequenceBase == 62000) ? 1 : (this.sequenceBase + 1);
            if (id == 0) {
                return true;
            }
            if (expected == id) {
                this.pendingPackets[0] = packet;
                this.pendingIds[0] = command;
                this.pendingBytes += packet.length();
                return false;
            }
            int slot;
            // Slot is the distance ahead of expected, counted across the wrap from 61999 to 1:
            // expected 5 and id 8 give slot 3; expected 61990 and id 3 give 61999 - 61990 + 3 =
            // 12. Ids up to 2000 behind get slot -1 and are dropped, as are ids whose slot is
            // already filled.
            if (id >= expected) {
                slot = id - expected;
            }
            else if (expected - id > 2000) {
                slot = 61999 - expected + id;
            }
            else {
                slot = -1;
            }
            // A packet past the 20-slot window, or one that would push the window past 70000
            // bytes, is not buffered and markPending is called instead.
            if (slot >= 20 || this.pendingBytes + packet.length() > 70000) {
                // asked for outside pendingLock: reset and takePacket lock queueLock first
                resend = true;
            }
            else if (slot >= 0 && this.pendingPackets[slot] == null) {
                this.pendingPackets[slot] = packet;
                this.pendingIds[slot] = command;
                this.pendingBytes += packet.length();
            }
        }
        if (resend) {
            this.markPending();
        }
        // Every sequenced packet returns false so deliver drains the window, which is how a packet
        // placed in slot 0 gets dispatched.
        return false;
    }
    
    /**
     * Stamps the packet, peeks its command just past the 2-byte length, then appends it with its
     * number. Once a command 10 packet is queued, endOfStream drops every later one. At 100
     * entries the oldest entry's own number goes to removeExpired, which removes at least that
     * entry.
     */
    private void process(final Asset packet) {
        final int seq = this.assignSequence(packet);
        final int position = packet.getPosition();
        packet.skip(2);
        final byte command = packet.readByte();
        packet.setPosition(position);
        final boolean isEnd = command == 10;
        synchronized (this.queueLock) {
            if (this.endOfStream) {
                return;
            }
            this.endOfStream = isEnd;
            if (this.pendingQueue.size >= 100) {
                this.removeExpired(this.pendingTimes.get(0));
            }
            this.pendingQueue.add(packet);
            this.pendingTimes.add(seq);
            // A new head wakes one thread waiting on queueLock; if a head is already set, the
            // packet waits behind it.
            if (this.headIndex < 0) {
                this.headIndex = this.pendingQueue.size - 1;
                this.queueLock.notify();
            }
        }
    }
    
    /**
     * Returns at once on an empty queue, otherwise waits on waitLock for at most getWaitTime
     * milliseconds or until notified; an interrupt ends the wait without being rethrown.
     */
    private void waitForQueue() {
        synchronized (this.waitLock) {
            boolean empty;
            synchronized (this.queueLock) {
                empty = this.pendingQueue.isEmpty();
            }
            if (!empty) {
                try {
                    this.waitLock.wait(this.getWaitTime());
                }
                catch (InterruptedException ex) {}
            }
        }
    }
    
    /**
     * Outgoing numbering starts at 1 and the base at 0, so the first incoming number expected is
     * 1; all locks and buffers exist before attach(relay) is called.
     */
    protected BufferedPacketStream(final Log log, final Resources memory, final Codec codec, final ConnectionListener handler, final Network network, final GameEventPump scheduler, final ConnectionOptions options, final EventRelay relay, final IntMap config) {
        this.state = 0;
        this.stateLock = new Object();
        this.waitLock = new Object();
        this.queueLock = new Object();
        this.started = false;
        this.startLock = new Object();
        this.paused = false;
        this.pendingPackets = new Asset[20];
        this.pendingIds = new int[20];
        this.pendingLock = new Object();
        this.sequenceBase = 0;
        this.endOfStream = false;
        this.sequence = 1;
        this.pendingQueue = new ObjectList();
        this.pendingTimes = new IntList();
        this.headIndex = -1;
        this.signalled = false;
        this.ready = false;
        this.pendingBytes = 0;
        this.log = log;
        this.memory = memory;
        this.codec = codec;
        this.handler = handler;
        this.network = network;
        this.scheduler = scheduler;
        this.options = options;
        this.config = config;
        this.attach(relay);
        this.decoderInput = new DecoderInput();
    }
}
