import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the score server over HTTP, at the address in the JAD property score-url. Each answer
 * is text, one row a line, fields split by '|'. A failed connection throws.
 */
public class ScoreClient {
    private final MainMidlet midlet;

    public ScoreClient(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Sends score under the store's username and returns the status row, the (highest, your best)
     * row and rows rows of (name, score), best first.
     */
    public String[][] fetchScores(int score, int rows) throws IOException {
        return request("name=" + encode(midlet.gameCanvas.scoreStore.username) + "&score=" + score + "&rows=" + rows, 2 + rows);
    }

    /**
     * Sends an invitation; the one row returned is (true or false, message).
     */
    public String[][] check(String email, String password) throws IOException {
        return request("email=" + encode(email) + "&password=" + encode(password), 1);
    }

    private String[][] request(String query, int rowCount) throws IOException {
        String url = midlet.getAppProperty("score-url") + "?gid=" + encode(midlet.getAppProperty("gid")) + "&" + query;
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("score server answered " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            String[][] rows = new String[rowCount][];
            int start = 0;
            for (int i = 0; i < rowCount; i++) {
                int end = text.indexOf('\n', start);
                String line = end < 0 ? text.substring(start) : text.substring(start, end);
                start = end < 0 ? text.length() : end + 1;
                int bar = line.indexOf('|');
                rows[i] = bar < 0 ? new String[] { line, "" } : new String[] { line.substring(0, bar), line.substring(bar + 1) };
            }
            return rows;
        } finally {
            connection.close();
        }
    }

    private static String encode(String value) throws IOException {
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '@') {
                out.append((char) c);
            } else {
                out.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
            }
        }
        return out.toString();
    }
}
