/*
 * Replacement for the stream reader of the maker's shell library, which is not served: written
 * from its callers only. Reads a process stream line by line on its own thread.
 */
package eu.chainfire.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader extends Thread {
    /** Gets each line; the reader passes null once the stream has ended. */
    public interface OnLineListener {
        void onLine(String line);
    }

    private final BufferedReader reader;
    private final OnLineListener listener;

    public StreamReader(InputStream stream, OnLineListener listener) {
        this.reader = new BufferedReader(new InputStreamReader(stream));
        this.listener = listener;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                listener.onLine(line);
            }
        } catch (IOException e) {
        }
        listener.onLine(null);
    }
}
