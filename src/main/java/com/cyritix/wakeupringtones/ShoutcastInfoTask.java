/*
 * Runs on an AsyncTask background thread. It derives a status URL on the stream's own host and
 * port, fetches it, and hands the first non-blank line, with markup removed, to parse. Every
 * failure path, including bad input, a non-200 answer and any exception, returns the shared
 * TrackInfo.empty(). TrackInfoTask.onPostExecute then delivers that result to the listener.
 */
package com.cyritix.wakeupringtones;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTCAST server's status page, /7.html, for the stream given to execute().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * The limit applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return TrackInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(urls[0]);
            final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A non-200 answer returns before any body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Tags are stripped from each line.
                    // "<html><body>12,1,40,100,30,128,Title</body></html>" becomes
                    // "12,1,40,100,30,128,Title".
                    line = line.replaceAll("<[^>]*>", "").trim();
                    if (line.length() > 0) {
                        // Only the first line with text is parsed, and any later lines are never
                        // read.
                        return parse(line);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure means no info.
        } finally {
            // This runs on every return path, including the early ones inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return TrackInfo.empty();
    }

    /**
     * The line is: current listeners, stream status, peak listeners, max listeners, unique
     * listeners, bitrate, song title (the rest of the line, commas included).
     */
    private static TrackInfo parse(String line) {
        // The limit of 7 leaves later commas inside the title. "3,1,9,100,5,128,Artist, Song"
        // gives fields[6] = "Artist, Song".
        final String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        final TrackInfo info = new TrackInfo(fields[6].trim());
        // A field that is not a number throws NumberFormatException. doInBackground catches it and
        // returns the empty info.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
