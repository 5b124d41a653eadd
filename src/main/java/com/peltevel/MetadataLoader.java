/*
 * Reads tags from an asset file descriptor on a background thread and hands the result to a
 * MetadataReceiver on the main thread. Only the first descriptor is used. A null descriptor or a
 * read failure yields TrackMetadata.empty() rather than null. Cancelling drops the receiver, so a
 * cancelled task does not deliver.
 */
package com.peltevel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader
extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> {
    /**
     * Set to null on cancel; onPostExecute checks both this field and isCancelled before
     * delivering.
     */
    private MetadataReceiver listener;

    public MetadataLoader(MetadataReceiver metadataReceiver) {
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
    protected final TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        return MetadataLoader.extractMetadata(descriptors);
    }

    /**
     * An empty descriptor array makes descriptors[0] throw, and the outer catch passes that
     * exception on unchanged.
     */
    private static TrackMetadata extractMetadata(AssetFileDescriptor ... descriptors) {
        try {
            if (descriptors[0] != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    AssetFileDescriptor descriptor = descriptors[0];
                    // The start offset and length limit the retriever to the asset's byte range
                    // within the file descriptor.
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    return MetadataLoader.read(retriever);
                }
                catch (IllegalArgumentException illegalArgumentException) {
                    illegalArgumentException.printStackTrace();
                }
                catch (RuntimeException runtimeException) {
                    runtimeException.printStackTrace();
                }
                finally {
                    // The retriever is released on every path, including a successful return.
                    retriever.release();
                }
            }
            return TrackMetadata.empty();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // The album artist stands in for a missing artist
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        // Each tag is extracted on its own and may be null when the file lacks it; the builder
        // receives those values as they are.
        return new TrackMetadataBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
    }

    // Rethrows any exception from release() unchanged, checked or not
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
