package com.valrotra.OmarAbdullah;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's figures from its server's status page, "7.html" beside the stream's URL.
 * The page's body is one line of comma-separated values: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the stream title, which may itself hold
 * commas and so comes last.
 */
public class StreamInfoTask extends MetadataTask<String> {

    /** A server that cannot be reached. */
    public static final int ERROR_UNREACHABLE = -1;
    /** A page that is not in the status format. */
    public static final int ERROR_MALFORMED = -3;

    /**
     * Called from the background thread that runs doInBackground. An implementation that touches
     * views has to post the work to the main thread itself.
     */
    public interface Callback {
        /** The page was read; html is null. */
        void run(StreamMetadata metadata, String html);

        /**
         * The page could not be read; html is the stream's URL, which the screens keep so that
         * they don't ask again.
         */
        void onError(String html, int errorCode);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        String uri = uris[0];
        StreamMetadata metadata = null;
        int errorCode = ERROR_UNREACHABLE;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            try {
                String page = read(connection.getInputStream());
                // This is set only once the page has been read. A failure before here is reported
                // as unreachable, and one while parsing as malformed.
                errorCode = ERROR_MALFORMED;
                metadata = parse(page);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A cancelled task calls neither callback method.
        if (!isCancelled()) {
            if (metadata != null) {
                callback.run(metadata, null);
            } else {
                callback.onError(uri, errorCode);
            }
        }
        return null;
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\\A" matches only at the start of input, so next() returns the whole stream as one
            // token. An empty response throws NoSuchElementException here.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Throws a RuntimeException when the page is not in the status format. */
    private static StreamMetadata parse(String page) {
        // A page without "</body>" gives an end index of -1, and substring throws.
        String body = page.substring(page.indexOf("<body>") + "<body>".length(), page.indexOf("</body>"));
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
        // B". Fewer than seven fields throws when the title is read. Only the numbers are trimmed.
        String[] values = body.split(",", 7);
        return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }
}
