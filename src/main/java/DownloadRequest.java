/*
 * Checks a download link in the background: the constructor builds the URL and starts a thread
 * whose run sends a GET and reports SUCCESS to ScrollList only on an HTTP 200 answer, otherwise
 * FAILURE.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** The download link request: a GET of http://host/path in its own thread, reported to ScrollList. */
public final class DownloadRequest implements Runnable {
    static final short CONNECTING = 0, SUCCESS = 1, FAILURE = 2;

    private final String url;

    DownloadRequest(String path, String host) {
        url = "http://" + host + "/" + path;
        new Thread(this).start();
    }

    public void run() {
        // Stays FAILURE when opening the connection or reading the response throws.
        short result = FAILURE;
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                result = SUCCESS;
            }
            connection.close();
        } catch (IOException e) {
        }
        ScrollList.setState(result);
    }
}
