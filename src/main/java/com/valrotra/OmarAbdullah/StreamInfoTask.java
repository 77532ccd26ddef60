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

    public interface Callback {
        /**
         * On success html is null. When the page cannot be read, metadata is StreamMetadata.empty()
         * and html is the stream's URL, which the screens keep so that they don't ask again.
         */
        void run(StreamMetadata metadata, String html);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        String uri = uris[0];
        StreamMetadata metadata = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            try {
                metadata = parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // A server that is down and a page in another format both leave the stream without
            // figures
            e.printStackTrace();
        }
        if (!isCancelled()) {
            if (metadata != null) {
                callback.run(metadata, null);
            } else {
                callback.run(StreamMetadata.empty(), uri);
            }
        }
        return null;
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Throws a RuntimeException when the page is not in the status format. */
    private static StreamMetadata parse(String page) {
        String body = page.substring(page.indexOf("<body>") + "<body>".length(), page.indexOf("</body>"));
        String[] values = body.split(",", 7);
        return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }
}
