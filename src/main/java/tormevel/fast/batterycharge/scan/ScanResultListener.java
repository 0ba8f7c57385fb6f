package tormevel.fast.batterycharge.scan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tormevel.fast.batterycharge.model.AppCacheItem;

/**
 * Called once, when all five scans have reported.
 */
public interface ScanResultListener {
	void onScanFinished(HashMap<String, HashMap<String, ArrayList<String>>> resultGroups,
			Map<String, Double> sizesByName, ArrayList<AppCacheItem> cacheItems);
}
