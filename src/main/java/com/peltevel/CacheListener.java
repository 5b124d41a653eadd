/*
 * Called with the id and the new status when an item's status changes.
 */
package com.peltevel;

interface CacheListener
{
	void onStatusChange(String uri, CacheStatus status);
}
