package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens connections to the server; each connection is known by an integer
 * handle.
 */
public interface Network {
    int openConnection(String url) throws IOException;

    void connect(int id) throws IOException;

    void setHeader(int id, String name, String value) throws IOException;

    OutputStream openOutputStream(int id) throws IOException;

    int getResponseCode(int id) throws IOException;

    DataInputStream openInputStream(int id) throws IOException;

    long getLength(int id);

    void closeConnection(int id);
}
