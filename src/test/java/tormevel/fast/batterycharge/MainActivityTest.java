package tormevel.fast.batterycharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	File root = Environment.getExternalStorageDirectory();
	PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

	/** Makes a (sparse) file of the given size under external storage. */
	File file(String path, long size) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			out.setLength(size);
		}
		return f;
	}

	/** Installs an app whose stats report the given caches. */
	void app(String name, long cacheSize, long externalCacheSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = name;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(name);
		stats.cacheSize = cacheSize;
		stats.externalCacheSize = externalCacheSize;
		shadowOf(pm).addPackage(info, stats);
		shadowOf(pm).setApplicationIcon(name, new ColorDrawable());
	}

	/** Starts the launcher activity and runs the main looper until the results show. */
	ActivityController<MainActivity> start() throws Exception {
		Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		long end = System.currentTimeMillis() + 10000;
		while (text(controller, R.id.tv_results).isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return controller;
	}

	String text(ActivityController<MainActivity> controller, int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsLayoutAndScansToTheListener() throws Exception {
		File apk = file("a/game.apk", 2048);
		app("com.example.alpha", 4096, 0);

		ActivityController<MainActivity> controller = start();

		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.iv_bin_check).getVisibility());
		String results = text(controller, R.id.tv_results);
		assertTrue(results, results.contains("com.example.alpha: 4 KB"));
		assertTrue(results, results.contains(apk.getPath() + ": 2 KB"));
	}
}
