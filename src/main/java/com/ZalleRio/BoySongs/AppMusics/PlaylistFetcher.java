package com.ZalleRio.BoySongs.AppMusics;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP off the main thread and hands a {@link PlaylistResult} or an error to its
 * listener on the main thread.
 */
final class PlaylistFetcher extends AsyncTask<String, Void, PlaylistResult> {

    interface PlaylistListener {
        void onResult(PlaylistResult result);

        /**
         * errorCode -1: the connection or read failed, with its message; -3: the HTTP status was
         * not 200, with the status text.
         */
        void onError(String errorStatus, int errorCode);
    }

    private final PlaylistListener listener;
    private String errorStatus;
    private int errorCode;

    PlaylistFetcher(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        PlaylistResult result = new PlaylistResult(urls[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorStatus = connection.getResponseMessage();
                    errorCode = -3;
                    return null;
                }
                String type = String.valueOf(connection.getContentType()).toLowerCase();
                String path = urls[0].toLowerCase();
                boolean pls = type.contains("scpls") || path.endsWith(".pls");
                if (pls || type.contains("mpegurl") || path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        if (pls ? line.matches("(?i)file\\d+=.+") : !line.isEmpty() && !line.startsWith("#")) {
                            result.entries.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
                        }
                    }
                } else {
                    // A stream can be endless, so its body is not read.
                    result.entries.add(urls[0]);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException ie) {
            errorStatus = String.valueOf(ie.getMessage());
            errorCode = -1;
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorStatus, errorCode);
        }
    }
}
