package unnamed;

import java.io.File;

/**
 * The start: creates the program's classes, joins them and sets them going.
 *
 * <p>Arguments: server host, port, and {@code http} for HTTP polling instead
 * of the socket transport.
 */
public final class Main {
    final GameEventPump pump;
    final GameCanvas canvas;
    final Channel channel;

    /**
     * Joins the classes. The log, scheduler and connection listener of the
     * others are the pump; the pump hands the connection events and the
     * statistics on the UI thread to the session controller.
     *
     * @param resources the resource cache, also the memory of the transports
     */
    Main(DisplayWindow window, Settings settings, ResourceCache resources, String host, int port, boolean http) {
        IntMap config = settings.getConfig();
        SessionCodec codec = new SessionCodec(settings);
        IntMap figures = new IntMap();
        Session session = new Session(codec, resources, figures);
        this.pump = new GameEventPump(new ErrorLog(config), session, window, window, null, null, session);
        EventRelay relay = new EventRelay(null, this.pump, this.pump, config, figures, settings.getStartTime());
        this.pump.attach(relay);
        Network network = new NetConnections();
        ConnectionOptions options = new ConnectionOptions("application/octet-stream");
        if (http) {
            this.channel = new StreamConnection(this.pump, network, codec, resources, this.pump, host, port, this.pump, options, relay, config);
        } else {
            this.channel = new HeartbeatConnection(this.pump, network, codec, this.pump, resources, this.pump, host, port, options, relay, config);
        }
        FileAssetSink files = new FileAssetSink(this.pump);
        ExtensionAsset application = new ExtensionAsset(this.pump, window, this.channel, codec, new CameraStandIn(this.pump), files, settings);
        files.application = application;
        this.canvas = new GameCanvas(this.pump, resources, window, application, this.pump, application, config, settings, relay, null);
        application.canvas = this.canvas;
        resources.canvas = this.canvas;
        session.channel = this.channel;
        session.canvas = this.canvas;
        session.relay = relay;
        this.pump.setController(this.canvas);
        window.attach(this.pump, this.canvas);
    }

    /** Shows the canvas, runs the pump on its own thread and connects. */
    final void start() {
        this.pump.enqueueFlag(true);
        new Thread(this.pump, "ui").start();
        this.channel.startTimer();
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: host port [http]");
            System.exit(2);
        }
        DisplayWindow window = new DisplayWindow(320, 480);
        window.open("unnamed");
        Settings settings = new SettingsFile(new File(System.getProperty("user.home"), ".unnamed.properties"));
        Main main = new Main(window, settings, new ResourceCache(settings.getConfig()), args[0], Integer.parseInt(args[1]), args.length > 2 && args[2].equals("http"));
        main.start();
    }
}
