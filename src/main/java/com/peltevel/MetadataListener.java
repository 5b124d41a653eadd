/*
 * Receives the parsed status of a stream server as a MetadataResult.
 */
package com.peltevel;

interface MetadataListener {
    void onMetadataResult(MetadataResult metadataResult);
}
