package tormevel.fast.batterycharge;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import tormevel.fast.batterycharge.model.AppCacheItem;
import tormevel.fast.batterycharge.scan.CacheScanner;
import tormevel.fast.batterycharge.scan.CacheViews;
import tormevel.fast.batterycharge.scan.ProgressCallback;
import tormevel.fast.batterycharge.scan.ScanResultListener;
import tormevel.fast.batterycharge.scan.SizeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The scan screen: starts the five scans when created and lists what they found.
 */
public class MainActivity extends AppCompatActivity implements ProgressCallback,
		ScanResultListener {
	CacheScanner scanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		scanner = new CacheScanner(this, new CacheViews(this), this);
		scanner.setResultListener(this);
	}

	/**
	 * A scan still running when the screen is left no longer touches it.
	 */
	@Override
	protected void onDestroy() {
		scanner.setCancelled(true);
		super.onDestroy();
	}

	/**
	 * Each category with its total, then its entries: apps by name for the system cache, the
	 * others by path or subcategory.
	 */
	@Override
	public void onScanFinished(HashMap<String, HashMap<String, ArrayList<String>>> resultGroups,
			Map<String, Double> sizesByName, ArrayList<AppCacheItem> cacheItems) {
		StringBuilder text = new StringBuilder();

		for (String category : resultGroups.keySet()) {
			text.append(category).append(": ")
					.append(SizeFormatter.format(sizesByName.get(category))).append('\n');

			if (category.equals("system cache")) {
				for (AppCacheItem item : cacheItems) {
					text.append("  ").append(item.getAppName()).append(": ")
							.append(SizeFormatter.format(item.getCacheSize())).append('\n');
				}
			} else {
				for (String name : resultGroups.get(category).keySet()) {
					text.append("  ").append(name).append(": ")
							.append(SizeFormatter.format(sizesByName.get(name))).append('\n');
				}
			}
		}
		((TextView) findViewById(R.id.tv_results)).setText(text);
	}
}
