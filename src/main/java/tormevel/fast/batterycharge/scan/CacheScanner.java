/*
 * Estimates how much storage can be freed, in five categories, by running five background scans in
 * parallel. The categories are per-app caches read through a reflective package-size query, APK
 * files, ad and junk caches, the Download folders, and files of 10 MiB or more. Each scan walks
 * the storage roots, adds to shared size fields, lists and maps, then publishes one progress
 * update. On the main thread that update marks its row done, swaps the spinner for a check mark,
 * records its totals under a label and refreshes the sizes shown. Once all five rows are done, the
 * result listener gets the grouped paths, the size map and the app cache items.
 */
package tormevel.fast.batterycharge.scan;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tormevel.fast.batterycharge.CacheItemComparator;
import tormevel.fast.batterycharge.R;
import tormevel.fast.batterycharge.circularprogress.CircularProgressView;
import tormevel.fast.batterycharge.model.AppCacheItem;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Scanning starts inside the constructor, so every field below can be in use from the moment an
 * instance exists.
 */
public class CacheScanner {
	AppCompatActivity activity;
	CacheViews views;
	ProgressCallback callback;
	/**
	 * Scratch list replaced for each APK found. Each apkGroups entry keeps its own one-element
	 * list, so reassigning this field never changes earlier entries.
	 */
	ArrayList<String> currentApkPaths;

	ArrayList<String> logFiles = new ArrayList<String>(); // 日志文件

	ArrayList<String> webCacheFiles = new ArrayList<String>(); // 阿里webcache

	ArrayList<String> faceCacheFiles = new ArrayList<String>(); // 拍照人脸缓存;
	ArrayList<String> imSdkFiles = new ArrayList<String>(); // im SDKFiles;
	ArrayList<String> unityAdsFiles = new ArrayList<String>(); // unity ads;
	ArrayList<String> gameCacheFiles = new ArrayList<String>(); // 游戏缓存;
	ArrayList<String> shareSdkFiles = new ArrayList<String>(); // shareSDK缓存;
	ArrayList<String> tempFiles = new ArrayList<String>(); // 临时文件;
	ArrayList<String> thumbnailFiles = new ArrayList<String>(); // 缩略图;
	ArrayList<String> emptyFolders = new ArrayList<String>(); // 空文件夹;
	/**
	 * Reassigned for each file by the download scan, as largeFilePaths is by the large-file scan,
	 * and for the same reason as currentApkPaths.
	 */
	ArrayList<String> downloadPaths = new ArrayList<String>();
	ArrayList<String> largeFilePaths = new ArrayList<String>();
	/**
	 * Maps each APK path to a one-element list of its absolute path. resultGroups holds this map
	 * under "APK" once that row reports.
	 */
	HashMap<String, ArrayList<String>> apkGroups = new HashMap<String, ArrayList<String>>();
	/**
	 * Filled on the main thread by the ad-cache row, with one entry for each category that found
	 * something.
	 */
	HashMap<String, ArrayList<String>> adCacheGroups = new HashMap<String, ArrayList<String>>();
	HashMap<String, ArrayList<String>> downloadGroups = new HashMap<String, ArrayList<String>>();
	HashMap<String, ArrayList<String>> binGroups = new HashMap<String, ArrayList<String>>();
	/**
	 * Keyed by row label. "system cache" maps to null because per-app results reach the listener
	 * through cacheItems instead.
	 */
	HashMap<String, HashMap<String, ArrayList<String>>> resultGroups = new HashMap<String, HashMap<String, ArrayList<String>>>();
	// Written by the APK, download and large-file tasks at once, and by the UI thread.
	Map<String, Double> sizesByName = new ConcurrentHashMap<String, Double>();
	/**
	 * Added to from package-size callbacks while its own lock is held, then sorted on the main
	 * thread when the system row reports.
	 */
	public ArrayList<AppCacheItem> cacheItems = new ArrayList<AppCacheItem>();

	/**
	 * Byte totals for the five rows. Each is added to only by its own scan, and updateTotal sums
	 * all five into totalSize.
	 */
	double systemSize = 0;
	double apkSize = 0;
	double downloadSize = 0;
	double binSize = 0;
	double adCacheSize = 0;

	/**
	 * Length of the file most recently found by each scan, used only as the value stored for that
	 * file's path.
	 */
	double lastDownloadFileSize = 0;
	double lastLargeFileSize = 0;
	double totalSize = 0;
	double lastApkFileSize = 0;
	/**
	 * Byte totals for the ten ad-cache categories. Every addition to adCacheSize is paired with
	 * one to exactly one of these, so together they always sum to adCacheSize.
	 */
	double imSdkSize = 0;
	double shareSdkSize = 0;
	double unityAdsSize = 0;
	double faceCacheSize = 0;
	double webCacheSize = 0;
	double gameCacheSize = 0;
	double thumbnailSize = 0;
	double emptyFolderSize = 0;
	double logSize = 0;
	double tempSize = 0;
	/**
	 * Null when the variable is unset. The walkers skip a null root, but the download scan
	 * concatenates it into "null/Download", a relative path that is scanned only if it can be
	 * listed.
	 */
	public String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");

	/**
	 * Each flag is cleared when its scan starts and set on the main thread when that row reports.
	 * updateTotal calls the listener only when all five are set.
	 */
	boolean systemDone = false;
	boolean apkDone = false;
	boolean adCacheDone = false;
	boolean downloadDone = false;
	boolean binDone = false;

	/**
	 * These view fields start null and are looked up again by bindViews before each row update.
	 */
	CircularProgressView systemProgress;
	CircularProgressView apkProgress;
	CircularProgressView adCacheProgress;
	CircularProgressView downloadProgress;
	CircularProgressView binProgress;

	ImageView systemCheck;
	ImageView apkCheck;
	ImageView adCacheCheck;
	ImageView downloadCheck;
	ImageView binCheck;

	TextView scanFinishText;
	TextView ramUnitText;
	/**
	 * Output of formatSize, read by updateViews straight after it runs.
	 */
	String formattedSize;
	String sizeUnit;

	TextView systemText;
	TextView apkText;
	TextView adCacheText;
	TextView downloadText;
	TextView binText;

	ScanResultListener resultListener;

	/**
	 * Once true, row updates return early, so no flag is set and the listener is never called. The
	 * background walks themselves keep running.
	 */
	boolean cancelled = false;

	/**
	 * Reflective handle looked up at the start of the system scan.
	 */
	private Method packageSizeMethod;

	public class SystemCacheScanTask extends
			AsyncTask<Void, String, HashMap<String, HashMap<String, ArrayList<String>>>> {
		protected HashMap<String, HashMap<String, ArrayList<String>>> scanSystemCache(
				Void... unused) {
			systemDone = false;
			
			try {
				// The size query is looked up on the runtime class of the package manager, so this
				// works only if that class exposes a public method with exactly this signature.
				packageSizeMethod = activity.getPackageManager().getClass()
						.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				// Without the method no app's size can be read; the row still reports, empty.
				publishProgress("");
				return null;
			}
			List<ApplicationInfo> packages = activity.getPackageManager()
					.getInstalledApplications(PackageManager.GET_META_DATA);

			// One count per installed app. If the list is empty, the wait below returns at once.
			final CountDownLatch latch = new CountDownLatch(packages.size());

			try {
				for (ApplicationInfo packageInfo : packages) {
					// 直接调用 PackageManager.getPackageSizeInfo 方法
					packageSizeMethod.invoke(activity.getPackageManager(), packageInfo.packageName,
							new IPackageStatsObserver.Stub() {
								@Override
								public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
									// Callbacks can arrive on other threads, so systemSize and
									// cacheItems are updated together under a single lock.
									synchronized(cacheItems) {
										// 每返回一个结果就统计一次
										systemSize += addPackageCache(cacheItems, pStats, succeeded);
									}
									synchronized(latch) {
										// 这里计数是为了统计完成后释放锁
										latch.countDown();
									}
								}
							});
				}
				// Reached only if every invoke returned normally. An exception from one invoke
				// skips the remaining apps and this wait, and callbacks already requested can
				// still arrive later.
				latch.await();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reported when a size call fails too, so the row and the run still finish.
			publishProgress("");
			SystemClock.sleep(500L);
			return null;
		}

		/**
		 * Nothing to apply here: the result is always null, and all of the row's work is done in
		 * applyProgress.
		 */
		protected void applyResult(
				HashMap<String, HashMap<String, ArrayList<String>>> result) {
			super.onPostExecute(result);
		}

		protected void applyProgress(String... progress) {
			if (cancelled) {
				return;
			}
			// Runs on the main thread. The flag must be set before updateTotal, which checks all
			// five.
			systemDone = true;
			// This row may be the first to report, so the views are looked up before they are
			// touched.
			bindViews();
			systemProgress.setVisibility(View.GONE);
			systemCheck.setVisibility(View.VISIBLE);
			sortCacheItems();
			sizesByName.put("system cache", systemSize);
			resultGroups.put("system cache", null);
			updateTotal();
		}

		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				Void[] params) {

			return scanSystemCache(params);
		}

		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			applyResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(String[] progress) {
			applyProgress(progress);
		}
	}

	/**
	 * Finds .apk files under both storage roots and records each one separately.
	 */
	public class ApkScanTask extends AsyncTask<Void, String, HashMap<String, HashMap<String, ArrayList<String>>>> {
		protected HashMap<String, HashMap<String, ArrayList<String>>> scanApks(
				Void... unused) {
			apkDone = false;
			
			try {
				// publishProgress is reached only if both walks return normally. If either one
				// throws, this row never reports and the listener is never called.
				scanApkFiles(secondaryStoragePath);

				scanApkFiles(Environment.getExternalStorageDirectory().toString());

				publishProgress("");
				SystemClock.sleep(500L);
			} catch (Exception e) {
			}
			return null;
		}

		protected void applyResult(
				HashMap<String, HashMap<String, ArrayList<String>>> result) {
			super.onPostExecute(result);
		}

		protected void applyProgress(String... progress) {
			if (cancelled) {
				return;
			}
			apkDone = true;
			bindViews();
			apkProgress.setVisibility(View.GONE);
			apkCheck.setVisibility(View.VISIBLE);

			sizesByName.put("APK", apkSize);
			resultGroups.put("APK", apkGroups);
			updateTotal();
		}

		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				Void[] params) {

			return scanApks(params);
		}

		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			applyResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(String[] progress) {
			applyProgress(progress);
		}
	}

	/**
	 * Gathers known SDK and ad cache folders, log, temp and thumbnail files, and empty folders
	 * into ten categories.
	 */
	public class AdCacheScanTask extends AsyncTask<Void, String, HashMap<String, HashMap<String, ArrayList<String>>>> {
		protected HashMap<String, HashMap<String, ArrayList<String>>> scanAdCaches(
				Void... unused) {
			adCacheDone = false;
			try {
				scanAdCacheFiles(secondaryStoragePath);

				scanAdCacheFiles(Environment.getExternalStorageDirectory().toString());

				publishProgress("");
				SystemClock.sleep(500L);
			} catch (Exception e) {
			}
			return null;
		}

		protected void applyResult(
				HashMap<String, HashMap<String, ArrayList<String>>> result) {
			super.onPostExecute(result);
		}

		protected void applyProgress(String... progress) {
			if (cancelled) {
				return;
			}
			// Categories with no files are left out of both maps, so the listener sees only labels
			// that found something.
			if (imSdkFiles.size() > 0) {
				adCacheGroups.put("Im SDK", imSdkFiles);
				sizesByName.put("Im SDK", imSdkSize);
			}

			if (unityAdsFiles.size() > 0) {
				adCacheGroups.put("UnityAdsCache", unityAdsFiles);
				sizesByName.put("UnityAdsCache", unityAdsSize);
			}

			if (faceCacheFiles.size() > 0) {
				adCacheGroups.put("Face detection cache", faceCacheFiles);
				sizesByName.put("Face detection cache", faceCacheSize);
			}

			if (webCacheFiles.size() > 0) {
				adCacheGroups.put("Ali's Webcache", webCacheFiles);
				sizesByName.put("Ali's Webcache", webCacheSize);
			}

			if (gameCacheFiles.size() > 0) {
				adCacheGroups.put("Game cache", gameCacheFiles);
				sizesByName.put("Game cache", gameCacheSize);
			}

			if (shareSdkFiles.size() > 0) {
				adCacheGroups.put("ShareSDK's ads", shareSdkFiles);
				sizesByName.put("ShareSDK's ads", shareSdkSize);
			}

			if (thumbnailFiles.size() > 0) {
				adCacheGroups.put("thumbnails", thumbnailFiles);
				sizesByName.put("thumbnails", thumbnailSize);
			}

			if (emptyFolders.size() > 0) {
				adCacheGroups.put("Empty folders", emptyFolders);
				sizesByName.put("Empty folders", emptyFolderSize);
			}

			if (logFiles.size() > 0) {
				adCacheGroups.put("Log", logFiles);
				sizesByName.put("Log", logSize);
			}

			if (tempFiles.size() > 0) {
				adCacheGroups.put("temp files", tempFiles);
				sizesByName.put("temp files", tempSize);
			}

			adCacheDone = true;
			bindViews();
			adCacheProgress.setVisibility(View.GONE);
			adCacheCheck.setVisibility(View.VISIBLE);

			sizesByName.put("Ad Cache", adCacheSize);
			resultGroups.put("Ad Cache", adCacheGroups);

			updateTotal();
		}

		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				Void[] params) {

			return scanAdCaches(params);
		}

		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			applyResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(String[] progress) {
			applyProgress(progress);
		}
	}

	public class DownloadScanTask extends AsyncTask<Void, String, HashMap<String, HashMap<String, ArrayList<String>>>> {
		protected HashMap<String, HashMap<String, ArrayList<String>>> scanDownloads(
				Void... unused) {
			downloadDone = false;
			try {
				// A Download folder is scanned only if it can be listed, which rules out missing
				// folders and paths that are not directories.
				File internalDownloadFile = new File(Environment
						.getExternalStorageDirectory().toString()
						+ "/Download");

				if (internalDownloadFile.listFiles() != null) {
					scanDownloadFiles(Environment
							.getExternalStorageDirectory().toString()
							+ "/Download");
				}

				File externalDownloadFile = new File(secondaryStoragePath
						+ "/Download");

				if (externalDownloadFile.listFiles() != null) {
					scanDownloadFiles(secondaryStoragePath + "/Download");
				}

				publishProgress("");
				SystemClock.sleep(500L);
			} catch (Exception e) {
			}
			return null;
		}

		protected void applyResult(
				HashMap<String, HashMap<String, ArrayList<String>>> result) {
			super.onPostExecute(result);
		}

		protected void applyProgress(String... progress) {
			if (cancelled) {
				return;
			}
			downloadDone = true;
			bindViews();
			downloadProgress.setVisibility(View.GONE);
			downloadCheck.setVisibility(View.VISIBLE);

			sizesByName.put("Download", downloadSize);
			resultGroups.put("Download", downloadGroups);
			updateTotal();
		}

		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				Void[] params) {

			return scanDownloads(params);
		}

		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			applyResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(String[] progress) {
			applyProgress(progress);
		}
	}

	public class LargeFileScanTask extends AsyncTask<Void, String, HashMap<String, HashMap<String, ArrayList<String>>>> {
		protected HashMap<String, HashMap<String, ArrayList<String>>> scanBinFiles(
				Void... unused) {
			binDone = false;
			try {
				// Unlike the other walks, the primary root is scanned first here and secondary
				// storage second.
				scanLargeFiles(Environment.getExternalStorageDirectory().toString());

				scanLargeFiles(secondaryStoragePath);

				publishProgress("");
				SystemClock.sleep(500L);
			} catch (Exception e) {
			}
			return null;
		}

		protected void applyResult(
				HashMap<String, HashMap<String, ArrayList<String>>> result) {
			super.onPostExecute(result);
		}

		protected void applyProgress(String... progress) {
			if (cancelled) {
				return;
			}
			binDone = true;
			bindViews();
			binProgress.setVisibility(View.GONE);
			binCheck.setVisibility(View.VISIBLE);
			sizesByName.put("bin", binSize);
			resultGroups.put("bin", binGroups);
			updateTotal();
		}

		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				Void[] params) {

			return scanBinFiles(params);
		}

		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			applyResult(result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(String[] progress) {
			applyProgress(progress);
		}
	}

	/**
	 * Starts all five scans at once, and any exception while starting them is swallowed.
	 * setResultListener must be called before the last row reports, because updateTotal calls the
	 * listener as soon as all five rows are done.
	 */
	public CacheScanner(AppCompatActivity activity, CacheViews views,
			ProgressCallback callback) {
		this.activity = activity;
		this.views = views;
		this.callback = callback;

		try {
			startScans();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the bytes to add for one app: its internal cache, plus its external cache on
	 * Honeycomb and later. For example, 2048 + 1024 gives 3072. A failed query, or a total of zero
	 * or less, returns 0 and adds no item. If the app can no longer be found, no item is added but
	 * its size is still returned and counted.
	 */
	private long addPackageCache(List<AppCacheItem> list, PackageStats packageSize,
			boolean succeeded) {
		long cachesize = packageSize.cacheSize;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cachesize += packageSize.externalCacheSize;
		}

		if (succeeded && cachesize > 0L) {
			try {
				PackageManager pm = activity.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(
						packageSize.packageName,
						PackageManager.GET_META_DATA);

				AppCacheItem item = new AppCacheItem();
				item.setPackageName(packageSize.packageName);
				item.setAppName(pm.getApplicationLabel(info).toString());
				item.setIcon(pm.getApplicationIcon(packageSize.packageName));
				item.setCleanable(true);
				item.setChecked(true);
				item.setCacheSize(cachesize);

				list.add(item);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			cachesize = 0L;
		}

		return cachesize;
	}

	/**
	 * Reads the header texts from the activity and the five rows' views from the CacheViews
	 * holder. updateViews and the row updates need this to have run first, since these fields
	 * start null.
	 */
	public void bindViews() {
		scanFinishText = this.activity.findViewById(R.id.tv_ram_scan_finish);
		ramUnitText = this.activity.findViewById(R.id.tv_ram_unit);

		systemText = views.getSystemText();
		apkText = views.getApkText();
		adCacheText = views.getAdCacheText();
		downloadText = views.getDownloadText();
		binText = views.getBinText();

		systemProgress = views.getSystemProgress();
		apkProgress = views.getApkProgress();
		adCacheProgress = views.getAdCacheProgress();
		downloadProgress = views.getDownloadProgress();
		binProgress = views.getBinProgress();

		systemCheck = views.getSystemCheck();
		apkCheck = views.getApkCheck();
		adCacheCheck = views.getAdCacheCheck();
		downloadCheck = views.getDownloadCheck();
		binCheck = views.getBinCheck();
	}

	/**
	 * Picks KB below 1 MiB, MB below 1 GiB, and GB otherwise, dividing by the matching power of
	 * 1024. It shows two decimals below 10, one below 100 and none above, drops trailing zeros,
	 * rounds half-even and uses the default locale's separator. For example, 1,572,864 bytes gives
	 * "1.5" MB, and 150,000 bytes is about 146.48 KB, shown as "146".
	 */
	public void formatSize(double fileSize) {

		if (fileSize < 1024*1024) {
			fileSize = fileSize / 1024;

			// The pattern has no required integer digit, so a value under one unit has no leading
			// zero: 500 bytes is 0.488 KB and is shown as ".49".
			if (fileSize < 10)
				formattedSize = new DecimalFormat("#.##").format(fileSize);
			else if (fileSize < 100)
				formattedSize = new DecimalFormat("#.#").format(fileSize);
			else
				formattedSize = new DecimalFormat("#").format(fileSize);

			sizeUnit = "KB";

		} else if (fileSize < 1024*1024*1024) {
			fileSize = fileSize / (1024 * 1024);

			if (fileSize < 10)
				formattedSize = new DecimalFormat("#.##").format(fileSize);
			else if (fileSize < 100)
				formattedSize = new DecimalFormat("#.#").format(fileSize);
			else
				formattedSize = new DecimalFormat("#").format(fileSize);

			sizeUnit = "MB";

		} else {
			fileSize = fileSize / (1024 * 1024 * 1024);

			if (fileSize < 10)
				formattedSize = new DecimalFormat("#.##").format(fileSize);
			else if (fileSize < 100)
				formattedSize = new DecimalFormat("#.#").format(fileSize);
			else
				formattedSize = new DecimalFormat("#").format(fileSize);

			sizeUnit = "GB";
		}

	}

	public void setResultListener(ScanResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Reads one directory and sorts its entries into the ad-cache categories, recursing into
	 * ordinary subfolders. Every child of the six named folders is counted one level deep, files
	 * and folders alike, without recursing. Each call has its own catch, so an error abandons only
	 * the rest of that directory while the caller goes on to its next entry.
	 */
	private void scanAdCacheFiles(String path) {
		try {
			if (path != null) {
				File folder = new File(path);

				// Number of empty subfolders met so far in this directory, used by the parent test
				// below.
				int count = 0;

				if (folder.listFiles() != null) {
					for (File file : folder.listFiles()) {

						if (file == null) {
							continue;
						} else if (file.isDirectory()) {
							// Named folders are checked before the empty-folder test, so an empty
							// named folder adds nothing at all.
							if (file.getName().endsWith(".face")) {
								// Iterating over a named folder that cannot be listed throws here,
								// which ends this directory's loop through the catch at the
								// bottom.
								for (File f : file.listFiles()) {
									if (f == null) {
										continue;
									} else {
										faceCacheFiles.add(f
												.getAbsolutePath());

										adCacheSize = adCacheSize
												+ (double) f.length();

										faceCacheSize = faceCacheSize
												+ (double) f.length();
									}
								}
							} else if (file.getName().equals("im_sdk")) {
								for (File f : file.listFiles()) {
									if (f == null) {
										continue;
									} else {
										imSdkFiles.add(f
												.getAbsolutePath());

										adCacheSize = adCacheSize
												+ (double) f.length();

										imSdkSize = imSdkSize
												+ (double) f.length();
									}
								}
							} else if (file.getName().equals(
									"UnityAdsVideoCache")) {
								for (File f : file.listFiles()) {
									if (f == null) {
										continue;
									} else {
										unityAdsFiles.add(f
												.getAbsolutePath());

										adCacheSize = adCacheSize
												+ (double) f.length();

										unityAdsSize = unityAdsSize
												+ (double) f.length();
									}
								}
							} else if (file.getName().equals(".SystemConfig")) {
								for (File f : file.listFiles()) {
									if (f == null) {
										continue;
									} else {
										webCacheFiles.add(f
												.getAbsolutePath());

										adCacheSize = adCacheSize
												+ (double) f.length();

										webCacheSize = webCacheSize
												+ (double) f.length();
									}
								}
							} else if (file.getName().equals(
									".EveryplayCache")) {
								for (File f : file.listFiles()) {
									if (f == null) {
										continue;
									} else {
										gameCacheFiles.add(f
												.getAbsolutePath());

										adCacheSize = adCacheSize
												+ (double) f.length();

										gameCacheSize = gameCacheSize
												+ (double) f.length();
									}
								}
							} else if (file.getName().equals("ShareSDK")) {
								for (File f : file.listFiles()) {
									if (f == null) {
										continue;
									} else {
										shareSdkFiles.add(f
												.getAbsolutePath());

										adCacheSize = adCacheSize
												+ (double) f.length();

										shareSdkSize = shareSdkSize
												+ (double) f.length();
									}
								}
							} else if (file.listFiles() != null
									&& file.listFiles().length == 0) {
								// An empty folder is counted as a fixed 4096 bytes in both the
								// category and the row total.
								count++;
								emptyFolders.add(file.getAbsolutePath());
								
								// 空目录按 4096 字节计
								adCacheSize = adCacheSize + 4096;

								emptyFolderSize = emptyFolderSize + 4096;
								
								// 父目录下全是空目录时，父目录也算空文件夹
								if (file.getParentFile().listFiles().length - count == 0) {
									emptyFolders.add(file.getParentFile().getAbsolutePath());
									adCacheSize = adCacheSize + 4096;
									emptyFolderSize = emptyFolderSize + 4096;
								}

							} else {
								// Any other folder, hidden ones included, is walked in full by a
								// recursive call.
								scanAdCacheFiles(file.toString());
							}
						} else {
							// Only non-folders are matched by suffix. A folder whose name ends in
							// .thumbnails is handled as a folder above.
							if (file.getName().endsWith(".log")) {
								logFiles.add(file.getAbsolutePath());

								adCacheSize = adCacheSize
										+ (double) file.length();

								logSize = logSize + (double) file.length();
							} else if (file.getName().endsWith(".tmp")) {
								tempFiles.add(file.getAbsolutePath());

								adCacheSize = adCacheSize
										+ (double) file.length();

								tempSize = tempSize + (double) file.length();
							} else if (file.getName()
									.endsWith(".thumbnails")) {
								thumbnailFiles.add(file.getAbsolutePath());

								adCacheSize = adCacheSize
										+ (double) file.length();

								thumbnailSize = thumbnailSize
										+ (double) file.length();
							}

						}

					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Recurses only into folders that are not hidden, so hidden folders and all files reach the
	 * suffix test. Each .apk gets its own entry in apkGroups and in sizesByName, both keyed by
	 * getPath(). This walk has no catch of its own, so an error anywhere ends the whole APK scan.
	 */
	private void scanApkFiles(String path) {
		if (path != null) {
			File folder = new File(path);

			if (folder.listFiles() != null) {
				for (File file : folder.listFiles()) {

					if (file == null) {
						continue;
					} else if (file.isDirectory() && !file.isHidden()) {
						scanApkFiles(file.toString());
					} else {
						if (file.getName().endsWith(".apk")) {
							currentApkPaths = new ArrayList<String>();

							currentApkPaths.add(file.getAbsolutePath());

							apkSize = apkSize + (double) file.length();

							lastApkFileSize = (double) file.length();

							sizesByName.put(file.getPath(), lastApkFileSize);

							apkGroups.put(file.getPath(), currentApkPaths);
						}
					}

				}
			}
		}
	}

	/**
	 * Recurses into every folder, hidden ones included, and records every file not ending in .apk
	 * under its absolute path. APKs there are counted only by the APK scan.
	 */
	public void scanDownloadFiles(String path) {
		if (path != null) {
			File folder = new File(path);

			if (folder.listFiles() != null) {
				for (File file : folder.listFiles()) {

					if (file == null) {
						continue;
					} else if (file.isDirectory()) {
						scanDownloadFiles(file.toString());
					} else {
						if (!file.getName().endsWith(".apk")) {

							downloadPaths = new ArrayList<String>();

							downloadPaths.add(file.getAbsolutePath());

							downloadSize = downloadSize + (double) file.length();

							lastDownloadFileSize = (double) file.length();

							downloadGroups.put(file.getAbsolutePath(),
									downloadPaths);

							sizesByName.put(file.getAbsolutePath(),
									lastDownloadFileSize);
						}
					}

				}
			}
		}
	}

	/**
	 * Records files of at least 10 MiB that do not end in .apk, except beneath folders named
	 * Download, which are never entered at any depth. The test uses integer division: 10,485,759
	 * bytes gives 10239 and then 9, so the file is skipped, while 10,485,760 gives exactly 10 and
	 * is kept.
	 */
	public void scanLargeFiles(String path) {
		if (path != null) {
			File folder = new File(path);

			if (folder.listFiles() != null) {

				for (File file : folder.listFiles()) {

					if (file == null) {
						continue;
					} else if (file.isDirectory() && !file.getName().equals("Download")) {
						scanLargeFiles(file.toString());
					} else {
						if (!file.getName().endsWith(".apk")
								&& ((file.length() / 1024 / 1024) >= 10)) {

							largeFilePaths = new ArrayList<String>();

							largeFilePaths.add(file.getAbsolutePath());

							binSize = binSize + (double) file.length();

							lastLargeFileSize = (double) file.length();

							binGroups.put(file.getAbsolutePath(),
									largeFilePaths);

							sizesByName.put(file.getAbsolutePath(),
									lastLargeFileSize);
						}
					}

				}
			}
		}
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * The shared thread pool lets the five tasks run side by side rather than one after another,
	 * so rows can finish in any order.
	 */
	public void startScans() {
		for (AsyncTask<Void, String, HashMap<String, HashMap<String, ArrayList<String>>>> task : new AsyncTask[] {
				new SystemCacheScanTask(),
				new ApkScanTask(),
				new AdCacheScanTask(),
				new DownloadScanTask(),
				new LargeFileScanTask() }) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void sortCacheItems() {
		if (cacheItems != null) {
			Collections.sort(cacheItems, new CacheItemComparator());
		}
	}

	/**
	 * Writes all five row totals whenever any row reports, so rows still scanning show the partial
	 * sums reached so far. bindViews must have run first.
	 */
	public void updateViews() {
		systemText.setText(SizeFormatter.format(systemSize));
		apkText.setText(SizeFormatter.format(apkSize));
		adCacheText.setText(SizeFormatter.format(adCacheSize));
		downloadText.setText(SizeFormatter.format(downloadSize));
		binText.setText(SizeFormatter.format(binSize));

		formatSize(totalSize);
		scanFinishText.setText(formattedSize);
		ramUnitText.setText(sizeUnit);
	}

	/**
	 * Called once per reporting row on the main thread. Each task publishes at most once, so the
	 * listener fires at most once: from the call that sets the last of the five flags.
	 */
	public void updateTotal() {
		totalSize = apkSize + adCacheSize + downloadSize + binSize + systemSize;

		updateViews();
		if (systemDone && apkDone && adCacheDone && downloadDone && binDone)
			resultListener.onScanFinished(resultGroups, sizesByName, cacheItems);
	}
}
