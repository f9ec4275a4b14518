/*
 * Stand-in for the application server, which cannot be had; not part of the
 * program. It serves the screens of a screen file (see ScreenFile) over both
 * of the client's transports: the socket on the port given, HTTP polling on
 * the port after it. It answers a submit with the screen the submit asks for,
 * or with the file's replies for it, their placeholders filled from the
 * submitted field texts, and prints each message of the client. Commands and
 * formats are those of the client's SessionCodec doc comment.
 *
 * Usage: StandInServer PORT SCREENFILE
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2Options;

public final class StandInServer {
    private final ScreenFile file;
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private int lastSession = 0;
    private ServerSocket socket;
    private HttpServer http;

    public StandInServer(File screens) throws IOException {
        this.file = new ScreenFile(screens);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new StandInServer(new File(args[1])).start(port);
        System.out.println("socket on port " + port + ", HTTP on port " + (port + 1));
    }

    /** Listens on the port (socket) and the one after it (HTTP). */
    public void start(int port) throws IOException {
        this.socket = new ServerSocket(port);
        this.http = HttpServer.create(new InetSocketAddress(port + 1), 0);
        this.http.createContext("/v1/", exchange -> {
            try {
                exchange(exchange);
            } catch (Exception e) {
                System.out.println("HTTP: " + e);
                exchange.close();
            }
        });
        this.http.setExecutor(Executors.newCachedThreadPool());
        this.http.start();
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = this.socket.accept();
                    new Thread(() -> connection(client)).start();
                }
            } catch (IOException e) {
                // closed by stop
            }
        }).start();
    }

    public void stop() throws IOException {
        this.socket.close();
        this.http.stop(0);
    }

    /** A session: the numbering both ways, the messages not yet acknowledged, where they go. */
    private static final class Session {
        final int id;
        /** The last number sent, the last number received in order, those received early. */
        int sent = 0, received = 0;
        final TreeSet<Integer> early = new TreeSet<Integer>();
        /** Sent and not acknowledged: number, command, payload. */
        final List<Object[]> unacked = new ArrayList<Object[]>();
        /** The socket while one is connected; else the records wait here for an HTTP request. */
        DataOutputStream socket;
        final List<byte[]> outbox = new ArrayList<byte[]>();
        /** One LZMA2 stream for the session, flushed after each message. */
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        FinishableOutputStream encoder;
        /** The texts of the last submit by input code. */
        final Map<Integer, String> texts = new HashMap<Integer, String>();

        Session(int id) {
            this.id = id;
        }
    }

    /** The socket transport: the session id, then records both ways. */
    private void connection(Socket client) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            int id = in.readInt();
            System.out.println("socket: connected with session " + id);
            if (id != 0) {
                synchronized (this.sessions) {
                    session = this.sessions.get(id);
                }
                if (session == null) {
                    session = newSession();
                    session.socket = out;
                    begin(session);
                }
                synchronized (session) {
                    session.socket = out;
                }
            }
            while (true) {
                byte[] record = new byte[in.readUnsignedShort()];
                in.readFully(record);
                Session now = receive(session, record, "socket");
                if (now != session) {
                    session = now;
                    synchronized (session) {
                        session.socket = out;
                    }
                    begin(session);
                }
            }
        } catch (IOException e) {
            System.out.println("socket: closed (" + e + ")");
        }
        if (session != null) {
            synchronized (session) {
                session.socket = null;
            }
        }
    }

    /**
     * HTTP polling: {@code POST /v1/SESSION/[p/]REQUEST} with records; the
     * answer holds the records waiting for the session; a request that only
     * keeps alive waits up to 10 s for some. 404 for an unknown session.
     */
    private void exchange(HttpExchange exchange) throws Exception {
        int id = Integer.parseInt(exchange.getRequestURI().getPath().split("/")[2]);
        Session session;
        synchronized (this.sessions) {
            session = this.sessions.get(id);
        }
        if (id != 0 && session == null) {
            System.out.println("HTTP: session " + id + " unknown, 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        boolean poll = true;
        while (in.available() > 0) {
            byte[] record = new byte[in.readUnsignedShort()];
            in.readFully(record);
            poll &= record[0] == 32;
            Session now = receive(session, record, "HTTP");
            if (now != session) {
                session = now;
                begin(session);
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        synchronized (session) {
            if (poll && session.outbox.isEmpty()) {
                session.wait(10000);
            }
            while (!session.outbox.isEmpty() && answer.size() + session.outbox.get(0).length < 60000) {
                answer.write(session.outbox.remove(0));
            }
        }
        exchange.sendResponseHeaders(200, answer.size() == 0 ? -1 : answer.size());
        OutputStream out = exchange.getResponseBody();
        answer.writeTo(out);
        out.close();
    }

    private Session newSession() {
        synchronized (this.sessions) {
            Session session = new Session(++this.lastSession);
            this.sessions.put(session.id, session);
            return session;
        }
    }

    /** Starts the session: its number, then the file's resources and screens. The screens go encoded. */
    private void begin(Session session) throws IOException {
        send(session, 2, new byte[]{(byte) (session.id >> 24), (byte) (session.id >> 16), (byte) (session.id >> 8), (byte) session.id}, false);
        for (Object[] resource : this.file.resources) {
            int command = (Integer) resource[0];
            send(session, command, (byte[]) resource[1], command == 5);
        }
        List<Integer> ids = new ArrayList<Integer>(this.file.screens.keySet());
        // a screen that shows comes last, so that the screens its actions change to are there
        ids.sort(Comparator.comparing((Integer id) -> this.file.screens.get(id).get(0).contains("show")));
        for (int id : ids) {
            // kept for CHANGE_SCREEN; a submit gets its answer anew
            send(session, 3, this.file.screen(id, 0, new HashMap<Integer, String>(), null), true);
        }
    }

    /**
     * Handles a record of the client: {@code [byte command][long clock][int
     * number][payload]}, the hello {@code [1][int session][long clock][long
     * start][long dictionary][short version][long free memory][int number]}.
     * Returns the session, a new one after a hello that asks for one.
     */
    private Session receive(Session session, byte[] record, String transport) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
        int command = in.readByte();
        int dictionary = 1 << 16, asked = 0;
        if (command == 1) {
            asked = in.readInt();
            in.readLong();
            in.readLong();
            dictionary = (int) in.readLong();
            in.readShort();
            in.readLong();
            if (asked == 0 || session == null) {
                session = newSession();
            }
        } else {
            in.readLong();
        }
        int number = in.readInt();
        synchronized (session) {
            if (command == 1) {
                LZMA2Options options = new LZMA2Options();
                options.setDictSize(Math.max(LZMA2Options.DICT_SIZE_MIN, dictionary));
                session.encoded.reset();
                session.encoder = options.getOutputStream(new FinishableWrapperOutputStream(session.encoded));
            }
            // the high half acknowledges the server's numbers
            int acknowledged = number >>> 16;
            session.unacked.removeIf(sent -> (Integer) sent[0] <= acknowledged);
            number &= 0xFFFF;
            if (number == 1) {
                // a new numbering: a new session, or the client's after a session start
                session.received = 0;
                session.early.clear();
            }
            if (number != 0) {
                if (number <= session.received || !session.early.add(number)) {
                    System.out.println("session " + session.id + " " + transport + ": " + command + " again, number " + number + ", left out");
                    return session;
                }
                while (session.early.remove(session.received + 1)) {
                    session.received++;
                }
            }
        }
        String hello = "1 hello: session " + asked + ", LZMA2 dictionary of " + dictionary + " bytes";
        System.out.println("session " + session.id + " " + transport + ": " + (command == 1 ? hello : describe(command, in)));
        if (command == 20) {
            submit(session, record);
        } else if (command == 39) {
            synchronized (session) {
                for (Object[] sent : session.unacked) {
                    deliver(session, frame(session, (Integer) sent[1], (Integer) sent[0], (byte[]) sent[2], false));
                }
            }
        } else if (command == 51) {
            layout(session, record);
        } else if (command == 10) {
            synchronized (this.sessions) {
                this.sessions.remove(session.id);
            }
        }
        return session;
    }

    /** What a message holds, as the codec's doc comment gives it. */
    private static String describe(int command, DataInputStream in) throws IOException {
        StringBuffer text = new StringBuffer().append(command);
        switch (command) {
            case 10:
                return text.append(" end of the session").toString();
            case 20:
                text.append(" submit: screen ").append(in.readInt()).append(" asks for ").append(in.readInt());
                text.append(", operand ").append(in.readInt()).append(", root ").append(in.readInt());
                text.append(", into history ").append(in.readBoolean()).append(", texts");
                for (int n = in.readShort(); n > 0; n--) {
                    text.append(" \"").append(in.readUTF()).append('"');
                }
                text.append(", input codes");
                for (int n = in.readShort(); n > 0; n--) {
                    text.append(' ').append(in.readInt());
                }
                return text.toString();
            case 21:
                text.append(" timing: kind ").append(in.readByte()).append(", screen ").append(in.readInt());
                return text.append(", ").append(in.readInt()).append(" ms, success ").append(in.readBoolean()).toString();
            case 32:
                return text.append(" keep-alive").toString();
            case 39:
                return text.append(" resend").toString();
            case 51:
                text.append(" layout: ").append(in.readShort()).append('x').append(in.readShort());
                for (int n = in.readShort(); n > 0; n--) {
                    text.append(", screen ").append(in.readInt()).append(" texts");
                    for (int m = in.readShort(); m > 0; m--) {
                        text.append(" \"").append(in.readUTF()).append('"');
                    }
                }
                return text.toString();
            case 54:
                in.readShort();
                in.readByte();
                in.readShort();
                return text.append(" upload of ").append(in.readInt()).append(" bytes").toString();
            case 66:
                return text.append(" ping").toString();
            case 81:
                text.append(" statistics:");
                in.readInt();
                for (int n = in.readShort(); n > 0; n--) {
                    text.append(' ').append(in.readInt()).append('=').append(in.readInt());
                }
                return text.toString();
            default:
                return text.append(", ").append(in.available()).append(" bytes").toString();
        }
    }

    /** Answers a submit with the screen it asks for, then asks for the statistics. */
    private void submit(Session session, byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record, 13, record.length - 13));
        in.readInt();
        int asked = in.readInt();
        in.skip(9);
        List<String> texts = new ArrayList<String>();
        for (int n = in.readShort(); n > 0; n--) {
            texts.add(in.readUTF());
        }
        Map<Integer, String> byCode = new HashMap<Integer, String>();
        for (int i = 0, n = in.readShort(); i < n; i++) {
            byCode.put(in.readInt(), texts.get(i));
        }
        synchronized (session) {
            session.texts.clear();
            session.texts.putAll(byCode);
        }
        List<List<String>> replies = this.file.replies.get(asked);
        if (replies != null) {
            // on a thread of its own, for the waits
            new Thread(() -> {
                try {
                    for (List<String> line : replies) {
                        Object[] message = this.file.reply(line, byCode);
                        if (message == null) {
                            Thread.sleep(Integer.parseInt(line.get(3)));
                        } else {
                            send(session, (Integer) message[0], (byte[]) message[1], false);
                        }
                    }
                    send(session, 81, new byte[]{0, 0, 0, 2}, false);
                } catch (Exception e) {
                    System.out.println("session " + session.id + ": reply " + e);
                }
            }).start();
            return;
        }
        byte[] screen = this.file.screen(asked, 0, byCode, null);
        if (screen == null) {
            System.out.println("session " + session.id + ": no screen " + asked + " in the file");
            return;
        }
        send(session, 3, screen, false);
        send(session, 81, new byte[]{0, 0, 0, 2}, false);
    }

    /**
     * Answers a layout report with its screens, their fields holding the
     * texts reported, their placeholders the texts of the last submit.
     */
    private void layout(Session session, byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record, 13, record.length - 13));
        in.readInt();
        for (int n = in.readShort(); n > 0; n--) {
            int id = in.readInt();
            List<String> texts = new ArrayList<String>();
            for (int m = in.readShort(); m > 0; m--) {
                texts.add(in.readUTF());
            }
            byte[] screen;
            synchronized (session) {
                screen = this.file.screen(id, 1, session.texts, texts);
            }
            if (screen != null) {
                send(session, 3, screen, false);
            }
        }
    }

    /** Numbers a message (the session start goes unnumbered) and sends it. */
    private static void send(Session session, int command, byte[] payload, boolean encode) throws IOException {
        synchronized (session) {
            int number = command == 2 ? 0 : ++session.sent;
            if (number != 0) {
                session.unacked.add(new Object[]{number, command, payload});
            }
            deliver(session, frame(session, command, number, payload, encode && session.encoder != null));
        }
    }

    /**
     * Frames a record: {@code [short length, high bit when encoded][byte
     * command][int number, the high half acknowledging the client's][payload]}.
     */
    private static byte[] frame(Session session, int command, int number, byte[] payload, boolean encode) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(command);
        out.writeInt(session.received << 16 | number);
        out.write(payload);
        byte[] bytes = body.toByteArray();
        if (encode) {
            session.encoder.write(bytes);
            session.encoder.flush();
            bytes = session.encoded.toByteArray();
            session.encoded.reset();
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        out = new DataOutputStream(record);
        out.writeShort(bytes.length | (encode ? 0x8000 : 0));
        out.write(bytes);
        return record.toByteArray();
    }

    /** Writes a record to the session's socket, or keeps it for the next HTTP request. */
    private static void deliver(Session session, byte[] record) {
        if (session.socket != null) {
            try {
                session.socket.write(record);
                session.socket.flush();
                return;
            } catch (IOException e) {
                session.socket = null;
            }
        }
        session.outbox.add(record);
        session.notifyAll();
    }
}
