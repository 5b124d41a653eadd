/*
 * Reads a remote track's tags off the main thread: doInBackground points a MediaMetadataRetriever
 * at the first URL, passes it to MetadataLoader.read, and releases it whatever happens.
 * onPostExecute hands the result to the receiver given at construction. Cancelling clears that
 * receiver, so a cancelled task delivers nothing.
 */
package com.peltevel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote file, run with its URL
final class UriInfoTask
extends AsyncTask<String, Void, TrackMetadata> {
    private MetadataReceiver listener;

    UriInfoTask(MetadataReceiver metadataReceiver) {
        this.listener = metadataReceiver;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (this.isCancelled()) return;
        if (this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected final TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return MetadataLoader.read(retriever);
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
            // A failed read gives the empty metadata instead of an exception, so onPostExecute
            // still runs.
            return TrackMetadata.empty();
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }
}
