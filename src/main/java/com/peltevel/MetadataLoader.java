package com.peltevel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader
extends AsyncTask
implements TaskHandler {
    private MetadataReceiver listener;

    public MetadataLoader(MetadataReceiver metadataReceiver) {
        this.listener = metadataReceiver;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object object) {
        TrackMetadata metadata = (TrackMetadata)object;
        if (this.isCancelled()) return;
        if (this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected final Object doInBackground(Object[] arrobject) {
        return MetadataLoader.extractMetadata((AssetFileDescriptor[])arrobject);
    }

    private static TrackMetadata extractMetadata(AssetFileDescriptor ... descriptors) {
        try {
            if (descriptors[0] != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    AssetFileDescriptor descriptor = descriptors[0];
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
                    retriever.release();
                }
            }
            return TrackMetadata.empty();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Keys: title, artist (album artist as fallback), album, year, duration, genre
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        return new TrackMetadataBuilder().title(retriever.extractMetadata(7))
                .artist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2)
                : retriever.extractMetadata(13)).album(retriever.extractMetadata(1))
                .year(retriever.extractMetadata(8)).duration(retriever.extractMetadata(9))
                .genre(retriever.extractMetadata(6)).build();
    }

    // Rethrows any exception from release() unchanged, checked or not
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
