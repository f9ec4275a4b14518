package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

/**
 * The application: handles the commands that no element handled, sends the
 * user's submits and the host's messages, and gives the screens the device
 * features.
 */
public final class ExtensionAsset {
    /** The canvas whose screens send the commands; set by the start. */
    GameCanvas canvas;
    private final Log log;
    private final Display display;
    private final Channel channel;
    private final Codec codec;
    private final ViewFinder viewFinder;
    private final AssetSink assetSink;
    private final Settings settings;

    public ExtensionAsset(Log log, Display display, Channel channel, Codec codec, ViewFinder viewFinder, AssetSink assetSink, Settings settings) {
        this.log = log;
        this.display = display;
        this.channel = channel;
        this.codec = codec;
        this.viewFinder = viewFinder;
        this.assetSink = assetSink;
        this.settings = settings;
    }

    /**
     * Handles a command: EXIT (1), CHANGE_SCREEN (3: int screen id, byte
     * transition), OPEN_URL (6: string), RECONNECT (14) and CANCEL_LOADING (25).
     *
     * @return whether the command was handled
     */
    public final boolean handleCommand(byte command, Asset data) {
        switch (command) {
            case 1:
                this.channel.flushQueue();
                this.channel.terminate();
                System.exit(0);
                return true;
            case 3: {
                int screenId = data.readInt();
                byte transition = data.readByte();
                ActionMenu screen = this.canvas.resources.loadScreen(screenId, true);
                if (screen == null) {
                    this.log.logErrorText((short) 5, (short) 21, Integer.toHexString(screenId));
                    return false;
                }
                this.canvas.switchScreen(screenId, screen, transition);
                return true;
            }
            case 6:
                this.display.openUrl(data.readString());
                return true;
            case 14:
                this.channel.startTimer();
                return true;
            case 25:
                this.canvas.clearPending();
                this.canvas.popCurrent(true);
                return true;
            default:
                this.log.logErrorText((short) 3, (short) 76, new StringBuffer().append("unhandled - ").append(command).toString());
                return false;
        }
    }

    /**
     * Sends a submit of the screen (command 20) and shows the timer menu
     * until the screen asked for comes: it is the canvas's pending key; a
     * submit that goes into history slides the answer in.
     */
    public final void dispatchEvent(int screenId, int index, int parentTmpIndex, int parentIndex, ObjectList texts, IntList inputCodes, boolean addToHistory) {
        Asset data = new ByteBuffer(80);
        beginMessage((byte) 20, data);
        data.writeInt(screenId);
        data.writeInt(index);
        data.writeInt(parentTmpIndex);
        data.writeInt(parentIndex);
        data.writeBoolean(addToHistory);
        data.writeShort((short) texts.size);
        for (int i = 0; i < texts.size; i++) {
            data.writeString((String) texts.get(i));
        }
        data.writeShort((short) inputCodes.size());
        for (int i = 0; i < inputCodes.size(); i++) {
            data.writeInt(inputCodes.get(i));
        }
        this.channel.send(data);
        GameCanvas canvas = this.canvas;
        canvas.pendingKey = new Integer(index);
        canvas.pendingCommand = new Integer(parentTmpIndex);
        canvas.pendingTime = new Long(System.currentTimeMillis());
        canvas.pendingFlags = addToHistory ? 1 : 0;
        canvas.scheduleScreen(0);
    }

    /** Reports how long the answer to a submit took (command 21). */
    public final void sendTiming(byte kind, int key, int millis, boolean success) {
        Asset data = new ByteBuffer(40);
        beginMessage((byte) 21, data);
        data.writeByte(kind);
        data.writeInt(key);
        data.writeInt(millis);
        data.writeBoolean(success);
        this.channel.send(data);
    }

    /** Writes the header of a message to the server. */
    public final void beginMessage(byte command, Asset data) {
        this.codec.writeCommand(command, data);
    }

    /**
     * Draws an image scaled by {@code scale / 1000}, blending it through its
     * run-length encoded alpha; the cuts are the scaled pixels left out on
     * each side.
     */
    public final void renderImage(byte[] data, int x, int y, int cutTop, int cutBottom, int cutLeft, int cutRight, boolean hasAlpha, int alphaOffset, Surface surface, int scale) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, 0, alphaOffset));
            int width = image.getWidth();
            int height = image.getHeight();
            int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
            if (hasAlpha) {
                int[] alpha = new int[3];
                for (int i = 0; i < argb.length; i++) {
                    Surface.skipAlpha(1, data, alphaOffset, alpha);
                    argb[i] = (alpha[2] == 0xfc ? 0xff : alpha[2]) << 24 | argb[i] & 0xffffff;
                }
            }
            int w = (width * scale + 500) / 1000 - cutLeft - cutRight;
            int h = (height * scale + 500) / 1000 - cutTop - cutBottom;
            int[] scaled = new int[Math.max(w * h, 0)];
            for (int row = 0; row < h; row++) {
                int srcRow = Math.min(height - 1, (row + cutTop) * 1000 / scale) * width;
                for (int col = 0; col < w; col++) {
                    scaled[row * w + col] = argb[srcRow + Math.min(width - 1, (col + cutLeft) * 1000 / scale)];
                }
            }
            surface.drawImage(x, y, scaled, 0, w, h, true);
        } catch (Exception e) {
            this.log.logException((short) 80, null, e);
        }
    }

    /** Returns the offset and length of the bytes to store from a download. */
    public final int[] measure(byte[] data) {
        return new int[]{0, data.length};
    }

    public final Settings getSink() {
        return this.settings;
    }

    public final ViewFinder getViewFinder() {
        return this.viewFinder;
    }

    public final AssetSink getAssetSink() {
        return this.assetSink;
    }

    public final Channel getChannel() {
        return this.channel;
    }
}
