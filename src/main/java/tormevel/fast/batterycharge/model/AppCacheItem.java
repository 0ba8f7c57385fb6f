/*
 * A plain holder for one app's cache data, filled through setters. Only the app name and the cache
 * size can be read back. CacheItemComparator orders items by that size, largest first.
 */
package tormevel.fast.batterycharge.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app whose cache can be cleaned.
 */
public class AppCacheItem {
	private String packageName;
	private String appName;
	private Drawable icon;
	private boolean cleanable;
	private boolean checked;
	/**
	 * The size is a byte count held as a long, so it can exceed int range; the tests install a 3
	 * GB cache and expect it to show as "3 GB".
	 */
	private long cacheSize;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setCleanable(boolean cleanable) {
		this.cleanable = cleanable;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}
}
