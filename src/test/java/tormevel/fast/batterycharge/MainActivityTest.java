/*
 * Runs MainActivity under Robolectric against files made in external storage and apps installed
 * through the package manager's shadow. It then checks each row's size text, progress circle and
 * check image, and the results text. A test first builds its files with file() and its apps with
 * app(), then calls start(). start() launches the activity and idles the main looper until the
 * results text fills in. The test then asserts on exact formatted sizes.
 */
package tormevel.fast.batterycharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * This is the external storage directory, and every file() path is relative to it.
	 */
	File root = Environment.getExternalStorageDirectory();
	/**
	 * The shadow of this package manager installs the test apps and their stats.
	 */
	PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
	/**
	 * start() sets this, or a test sets it itself; text() and visibility() read views through it,
	 * so neither works before it is set.
	 */
	ActivityController<MainActivity> controller;

	/** Makes a (sparse) file of the given size under external storage. */
	File file(String path, long size) throws Exception {
		File f = new File(root, path);
		// Missing parent folders are created, so nested paths such as "Download/sub/x.zip" work.
		f.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			// The length is set directly, so the file's size is exactly the byte count given; for
			// example, 10485760 is 10 × 1024 × 1024.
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
		// The label is the package name, so the results list the app by it, as in
		// "com.example.alpha: 2 KB".
		info.applicationInfo.nonLocalizedLabel = name;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		// Both cache fields are filled; the tests expect them summed per app, so 1024 + 2048 bytes
		// show as "small: 3 KB".
		PackageStats stats = new PackageStats(name);
		stats.cacheSize = cacheSize;
		stats.externalCacheSize = externalCacheSize;
		shadowOf(pm).addPackage(info, stats);
		shadowOf(pm).setApplicationIcon(name, new ColorDrawable());
	}

	/** Starts the launcher activity and runs the main looper until the results show. */
	MainActivity start() throws Exception {
		// The launch goes through the launcher intent, and the assert checks that MainActivity is
		// the activity it names.
		Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// MainActivity sets the results text only in onScanFinished, so non-empty text means all
		// five scans have reported.
		idleUntil(() -> !text(R.id.tv_results).isEmpty());
		return controller.get();
	}

	/**
	 * This idles the main looper in 10 ms steps until done holds or 10 seconds pass. It does not
	 * fail on timeout, so the assertions that follow catch a scan that never finished. The sleep
	 * between idles lets other threads run.
	 */
	void idleUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return controller.get().findViewById(id).getVisibility();
	}

	@Test
	public void launcherShowsLayoutAndScansToTheListener() throws Exception {
		file("a/notes.txt", 2048);
		app("com.example.alpha", 4096, 0);

		start();

		assertFalse(text(R.id.tv_results).isEmpty());
		// No Download folder and no SECONDARY_STORAGE: both are skipped.
		assertEquals("0 KB", text(R.id.tv_download_size));
	}

	/**
	 * The "none" app has no cache and is left out, which leaves two items. large (5 KB) comes
	 * before small (1 + 2 = 3 KB), for a total of 8 KB.
	 */
	@Test
	public void appCachesAreSummedAndListedLargestFirst() throws Exception {
		app("small", 1024, 2048);
		app("large", 5120, 0);
		app("none", 0, 0);

		MainActivity activity = start();

		assertEquals("8 KB", text(R.id.tv_system_size));
		assertEquals(2, activity.scanner.cacheItems.size());
		assertTrue(text(R.id.tv_results).contains("system cache: 8 KB\n  large: 5 KB\n  small: 3 KB\n"));
	}

	@Test
	public void appCachesOverTwoGigabytesKeepTheirSize() throws Exception {
		// 3L << 30 is 3 × 1,073,741,824 bytes, which is past int range. The total of 3 GB plus 1
		// KB still rounds to "3 GB" under the "#.##" pattern.
		app("huge", 3L << 30, 0);
		app("small", 1024, 0);

		start();

		assertTrue(text(R.id.tv_results).contains("system cache: 3 GB\n  huge: 3 GB\n  small: 1 KB\n"));
	}

	/** A phone that refuses the size call, as without GET_PACKAGE_SIZE. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ShadowSizeRefused extends ShadowApplicationPackageManager {
		/**
		 * The size call throws for every package, so the scan gets a SecurityException instead of
		 * stats.
		 */
		@Implementation
		protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
			throw new SecurityException("GET_PACKAGE_SIZE");
		}
	}

	/**
	 * With the size call refused, the system row must still finish: its text is "0 KB" and its
	 * check is shown.
	 */
	@Test
	@Config(shadows = ShadowSizeRefused.class)
	public void refusedSizeCallStillFinishesTheSystemRow() throws Exception {
		app("com.example.alpha", 2048, 0);

		start();

		assertEquals("0 KB", text(R.id.tv_system_size));
		assertEquals(View.VISIBLE, visibility(R.id.iv_system_check));
		assertTrue(text(R.id.tv_results).contains("system cache: 0 KB\n"));
	}

	/**
	 * Only games/a.apk counts, giving 2 KB; the 4 KB apk under .hidden is left out.
	 */
	@Test
	public void apksUnderHiddenFoldersAreSkipped() throws Exception {
		file("games/a.apk", 2048);
		file(".hidden/b.apk", 4096);

		start();

		assertEquals("2 KB", text(R.id.tv_apk_size));
	}

	@Test
	public void junkIsGroupedBySubcategory() throws Exception {
		file("logs/x.log", 1024);
		file("y.tmp", 2048);
		file("ShareSDK/s.dat", 3072);
		new File(root, "junk/empty").mkdirs();

		start();

		// The empty folder and its parent, which holds only it, count 4096 bytes each.
		assertEquals("14 KB", text(R.id.tv_ad_cache_size));
		String results = text(R.id.tv_results);
		// The Ad Cache total is 1 + 2 + 3 + 8 = 14 KB. Subcategories with nothing found, such as
		// "Im SDK" and "thumbnails", must not appear in the results.
		for (String line : new String[] { "Ad Cache: 14 KB", "Log: 1 KB", "temp files: 2 KB",
				"ShareSDK's ads: 3 KB", "Empty folders: 8 KB" }) {
			assertTrue(results, results.contains(line + "\n"));
		}
		assertFalse(results, results.contains("Im SDK") || results.contains("thumbnails"));
	}

	/**
	 * Only x.zip counts, giving 3 KB: the nested folder is scanned but y.apk is left out.
	 */
	@Test
	public void downloadsCountEveryNonApkFileAtAnyDepth() throws Exception {
		file("Download/sub/x.zip", 3072);
		file("Download/sub/y.apk", 1024);

		start();

		assertEquals("3 KB", text(R.id.tv_download_size));
	}

	/**
	 * The bound is inclusive at 10485760 bytes: a.iso counts, b.iso is one byte short, and c.iso
	 * is under Download and excluded, so bin shows "10 MB".
	 */
	@Test
	public void largeFilesStartAtTenWholeMegabytesOutsideDownload() throws Exception {
		file("big/a.iso", 10485760);
		file("big/b.iso", 10485759);
		file("Download/c.iso", 10485760);

		start();

		assertEquals("10 MB", text(R.id.tv_bin_size));
	}

	/**
	 * 150000 / 1024 = 146.48, which the "#" pattern shows as "146 KB". 4850000 / 1048576 = 4.625…,
	 * shown as "4.63 MB". Their sum of 5,000,000 bytes is 4.768…, and that total is split into
	 * "4.77" and "MB" across two views.
	 */
	@Test
	public void rowsAndTotalShowSizesWithTheirUnits() throws Exception {
		file("a.apk", 150000);
		file("b.log", 4850000);

		start();

		assertEquals("146 KB", text(R.id.tv_apk_size));
		assertEquals("4.63 MB", text(R.id.tv_ad_cache_size));
		assertEquals("4.77", text(R.id.tv_ram_scan_finish));
		assertEquals("MB", text(R.id.tv_ram_unit));
		// Every row has reported, even rows with nothing found, so each progress circle is gone
		// and each check is shown.
		for (int[] row : ROWS) {
			assertEquals(View.GONE, visibility(row[1]));
			assertEquals(View.VISIBLE, visibility(row[2]));
		}
	}

	/**
	 * The results list system cache by app name, APK, Download and bin by full file path, and Ad
	 * Cache by subcategory.
	 */
	@Test
	public void resultsListEachCategoryWithItsEntries() throws Exception {
		app("com.example.alpha", 2048, 0);
		String apk = file("pkg/a.apk", 1024).getPath();
		file("x.log", 1024);
		String download = file("Download/d.txt", 3072).getPath();
		String large = file("big.iso", 10485760).getPath();

		start();

		String results = text(R.id.tv_results);
		for (String lines : new String[] { "system cache: 2 KB\n  com.example.alpha: 2 KB\n",
				"APK: 1 KB\n  " + apk + ": 1 KB\n", "Ad Cache: 1 KB\n  Log: 1 KB\n",
				"Download: 3 KB\n  " + download + ": 3 KB\n", "bin: 10 MB\n  " + large + ": 10 MB\n" }) {
			assertTrue(results, results.contains(lines));
		}
	}

	@Test
	public void leavingTheScreenStopsAllReports() throws Exception {
		app("com.example.alpha", 2048, 0);
		file("a.apk", 1024);
		// create() and destroy() leave the main looper alone, so no report has landed yet.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();

		// The screen is destroyed before any report lands, so only cancellation keeps the reports
		// off the views.
		controller.destroy();
		// Once the app's stats are in, every task has had time to report.
		idleUntil(() -> !activity.scanner.cacheItems.isEmpty());
		// Twenty more idles give any late report a chance to land before the checks.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// Nothing was written: the results text and every row text are empty, the progress circles
		// still show and the checks stay hidden.
		assertEquals("", text(R.id.tv_results));
		for (int[] row : ROWS) {
			assertEquals("", text(row[0]));
			assertEquals(View.VISIBLE, visibility(row[1]));
			assertEquals(View.GONE, visibility(row[2]));
		}
	}

	/** Each row's size text, progress and check. */
	static final int[][] ROWS = {
			{ R.id.tv_system_size, R.id.progress_system, R.id.iv_system_check },
			{ R.id.tv_apk_size, R.id.progress_apk, R.id.iv_apk_check },
			{ R.id.tv_ad_cache_size, R.id.progress_ad_cache, R.id.iv_ad_cache_check },
			{ R.id.tv_download_size, R.id.progress_download, R.id.iv_download_check },
			{ R.id.tv_bin_size, R.id.progress_bin, R.id.iv_bin_check } };
}
