package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

/**
 * The network over java.net: {@code http://} URLs open an HTTP POST request,
 * {@code socket://host:port} URLs a TCP socket.
 */
public final class NetConnections implements Network {
    private final Hashtable connections = new Hashtable();
    private int lastId = 0;

    public final int openConnection(String url) throws IOException {
        Object connection;
        if (url.startsWith("socket://")) {
            int colon = url.lastIndexOf(':');
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(url.substring(9, colon), Integer.parseInt(url.substring(colon + 1))), 10000);
            connection = socket;
        } else {
            connection = new URL(url).openConnection();
        }
        synchronized (connections) {
            connections.put(new Integer(++lastId), connection);
            return lastId;
        }
    }

    public final void connect(int id) throws IOException {
        Object connection = get(id);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestMethod("POST");
            http.setDoOutput(true);
        }
    }

    public final void setHeader(int id, String name, String value) throws IOException {
        ((HttpURLConnection) get(id)).setRequestProperty(name, value);
    }

    public final OutputStream openOutputStream(int id) throws IOException {
        Object connection = get(id);
        if (connection instanceof Socket) {
            return ((Socket) connection).getOutputStream();
        }
        return ((HttpURLConnection) connection).getOutputStream();
    }

    public final int getResponseCode(int id) throws IOException {
        return ((HttpURLConnection) get(id)).getResponseCode();
    }

    public final DataInputStream openInputStream(int id) throws IOException {
        Object connection = get(id);
        InputStream input;
        if (connection instanceof Socket) {
            input = ((Socket) connection).getInputStream();
        } else {
            input = ((HttpURLConnection) connection).getInputStream();
        }
        return new DataInputStream(input);
    }

    public final long getLength(int id) {
        Object connection = get(id);
        return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getContentLengthLong() : -1L;
    }

    public final void closeConnection(int id) {
        Object connection;
        synchronized (connections) {
            connection = connections.remove(new Integer(id));
        }
        try {
            if (connection instanceof Socket) {
                ((Socket) connection).close();
            } else if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        } catch (IOException ignored) {
        }
    }

    private Object get(int id) {
        synchronized (connections) {
            return connections.get(new Integer(id));
        }
    }
}
