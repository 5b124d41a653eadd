/*
 * Receives a TrackMetadata once it has been loaded.
 */
package com.peltevel;

interface MetadataReceiver {
    void onMetadataLoaded(TrackMetadata trackMetadata);
}
