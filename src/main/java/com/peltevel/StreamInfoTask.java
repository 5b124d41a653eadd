/*
 * Fetches the Shoutcast status page "/7.html" from the host and port of the stream URL passed to
 * execute, off the main thread. It reads the whole reply as UTF-8 and parses it into a
 * MetadataResult. onPostExecute then hands the result to the listener on the main thread. An
 * IOException or an unparsable body gives MetadataResult.empty(). Cancelling drops the listener,
 * so a cancelled task never delivers.
 */
package com.peltevel;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Asks a live stream's Shoutcast server for its status (/7.html), run with the stream's URL
final class StreamInfoTask
extends AsyncTask<String, Void, MetadataResult> {
    /**
     * Lazy and DOTALL: it captures the text between the first <body> and the next </body> across
     * line breaks, in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private MetadataListener listener;

    StreamInfoTask(MetadataListener metadataListener) {
        this.listener = metadataListener;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(MetadataResult result) {
        if (this.isCancelled()) return;
        if (this.listener != null) {
            this.listener.onMetadataResult(result);
        }
    }

    @Override
    protected final MetadataResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // The request always uses plain http with the stream's own host and port. A stream on
            // port 8000 is asked for /7.html on port 8000, and a URL without a port passes -1,
            // which means the default port.
            URL statusUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // Shoutcast serves 7.html to browsers only, else it sends the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
                // The whole reply is read before parsing. The reader is closed here before the
                // outer finally disconnects the connection.
                return StreamInfoTask.parse(body.toString());
            }
            finally {
                reader.close();
            }
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            return MetadataResult.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Body: [<html><body>]currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle[</body></html>]
    static MetadataResult parse(String body) {
        Matcher matcher = BODY.matcher(body);
        // A reply without a body tag is parsed as a whole.
        String text = (matcher.find() ? matcher.group(1) : body).trim();
        // The song title runs to the end of the line, commas included
        int lineEnd = text.indexOf('\n');
        if (lineEnd >= 0) {
            text = text.substring(0, lineEnd);
        }
        // The limit of 7 keeps commas in the last field: "5,1,9,100,4,128,A, B" gives the song
        // title "A, B".
        String[] fields = text.split(",", 7);
        // Fewer than seven fields, as with an empty reply, gives the empty result.
        if (fields.length < 7) {
            return MetadataResult.empty();
        }
        try {
            // Each count is trimmed before parsing, so " 5" reads as 5.
            return new MetadataResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException numberFormatException) {
            // A single non-integer count, such as a blank bitrate, empties the whole result, title
            // included.
            return MetadataResult.empty();
        }
    }
}
