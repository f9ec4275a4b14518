package unnamed;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

/**
 * The display: a desktop window stands in for the phone's screen. It shows
 * {@link GameCanvas#pixels}, hands the mouse (as touch) and the keys to the
 * pump, decodes images with javax.imageio and serves the native input box
 * with a dialog. Opening a URL is a stand-in: there is no browser to hand it
 * to, so the URL is printed.
 */
public final class DisplayWindow extends Canvas implements Display {
    /** Key codes of the arrow, select and delete keys, as a phone reports them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, DELETE = -8;
    private GameEventPump pump;
    private GameCanvas canvas;
    private Frame frame;
    /** Key that is down, to tell auto-repeat from a new press. */
    private int heldKey = 0;
    private BufferedImage image;
    /** Last image decoded for {@link #decodeRows}, and its bytes. */
    private BufferedImage decoded;
    private byte[] decodedData;
    /** Text of the native input box, and its field while the box is open. */
    private volatile String text = "";
    private volatile TextField input;

    public DisplayWindow(int width, int height) {
        setPreferredSize(new Dimension(width, height));
    }

    /** Opens the window that holds the display. */
    final void open(String title) {
        this.frame = new Frame(title);
        this.frame.add(this);
        this.frame.pack();
        this.frame.setVisible(true);
        requestFocus();
    }

    /** Hands the input of the window to the pump; shows the pixels of the canvas. */
    final void attach(final GameEventPump pump, final GameCanvas canvas) {
        this.pump = pump;
        this.canvas = canvas;
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                pump.pointerPressed(e.getX(), e.getY());
            }

            public void mouseDragged(MouseEvent e) {
                pump.pointerDragged(e.getX(), e.getY());
            }

            public void mouseReleased(MouseEvent e) {
                pump.pointerReleased(e.getX(), e.getY());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int key = keyCode(e);
                if (key == 0) {
                    return;
                }
                if (key == heldKey) {
                    pump.keyRepeated(key);
                } else {
                    heldKey = key;
                    pump.keyPressed(key);
                }
            }

            public void keyReleased(KeyEvent e) {
                heldKey = 0;
                pump.clearKey();
            }
        });
        // a new size is taken by the next frame, which the redraw asks for
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                pump.sendRunnable(new ShowNotifyTask(pump));
            }
        });
        if (this.frame != null) {
            this.frame.addWindowListener(new WindowAdapter() {
                public void windowIconified(WindowEvent e) {
                    pump.hideNotify();
                }

                public void windowDeiconified(WindowEvent e) {
                    pump.showNotify();
                }

                public void windowClosing(WindowEvent e) {
                    pump.sendRunnable(new Runnable() {
                        public void run() {
                            canvas.application.handleCommand((byte) 1, null);
                        }
                    });
                }
            });
        }
    }

    /** Returns the phone's code of a key: digits as their characters, arrows, select and delete; 0 for others. */
    static int keyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                return UP;
            case KeyEvent.VK_DOWN:
                return DOWN;
            case KeyEvent.VK_LEFT:
                return LEFT;
            case KeyEvent.VK_RIGHT:
                return RIGHT;
            case KeyEvent.VK_ENTER:
                return SELECT;
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_DELETE:
                return DELETE;
            default:
                char ch = e.getKeyChar();
                return ch >= '0' && ch <= '9' || ch == '*' || ch == '#' ? ch : 0;
        }
    }

    public final void update(Graphics g) {
        paint(g);
    }

    public final void paint(Graphics g) {
        GameCanvas canvas = this.canvas;
        int[] pixels = canvas == null ? null : canvas.pixels;
        if (pixels == null) {
            return;
        }
        int width = canvas.buffer.width;
        int height = canvas.buffer.height;
        if (pixels.length < width * height) {
            return;
        }
        if (this.image == null || this.image.getWidth() != width || this.image.getHeight() != height) {
            this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        this.image.setRGB(0, 0, width, height, pixels, 0, width);
        g.drawImage(this.image, 0, 0, null);
    }

    public final synchronized boolean decodeRows(byte[] data, int length, int width, int left, int top, int rows, int[] argb) {
        try {
            if (data != this.decodedData) {
                this.decoded = ImageIO.read(new ByteArrayInputStream(data, 0, length));
                this.decodedData = data;
            }
            this.decoded.getRGB(left, top, width, rows, argb, 0, width);
            return true;
        } catch (Exception e) {
            this.decodedData = null;
            return false;
        }
    }

    /**
     * Opens the input box: a dialog titled with the caption, holding the text.
     * Its button enqueues {@code onPress}, closing it {@code onClose}.
     */
    public final void showDialog(final String text, final int modality, int messageId, String storageUrl, final GameEvent onClose, final String caption, final GameEvent onPress) {
        this.text = text;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(frame, caption, modality != 0);
                final TextField field = new TextField(DisplayWindow.this.text, 20);
                Button button = new Button("OK");
                dialog.setLayout(new FlowLayout());
                dialog.add(field);
                dialog.add(button);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        closeDialog(dialog, onPress);
                    }
                });
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        closeDialog(dialog, onClose);
                    }
                });
                dialog.pack();
                dialog.setLocationRelativeTo(DisplayWindow.this);
                input = field;
                dialog.setVisible(true);
            }
        });
    }

    private void closeDialog(Dialog dialog, GameEvent event) {
        this.text = this.input.getText();
        this.input = null;
        dialog.dispose();
        this.pump.enqueue(event);
    }

    public final void setResult(final String text) {
        this.text = text;
        final TextField field = this.input;
        if (field != null) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    field.setText(text);
                }
            });
        }
    }

    public final String getText() {
        TextField field = this.input;
        return field == null ? this.text : field.getText();
    }

    public final void openUrl(String url) {
        System.out.println("open " + url);
    }

    public final void hideNotify() {
        this.canvas.onHide();
    }

    public final void resume() {
        this.canvas.requestRedraw(0);
    }
}
