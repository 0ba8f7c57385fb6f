package tormevel.fast.batterycharge;

import java.util.Comparator;

import tormevel.fast.batterycharge.model.AppCacheItem;

/**
 * Orders apps by cache size, largest first.
 */
public class CacheItemComparator implements Comparator<AppCacheItem> {
	@Override
	public int compare(AppCacheItem a, AppCacheItem b) {
		return Long.compare(b.getCacheSize(), a.getCacheSize());
	}
}
