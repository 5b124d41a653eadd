/*
 * The stages of a track's cache entry; new entries start at NONE.
 */
package com.peltevel;

enum CacheStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
