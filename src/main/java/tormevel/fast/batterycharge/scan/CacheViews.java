/*
 * Looks up the size text, progress circle and check image of each of the five scan rows (system,
 * APK, ad cache, download, bin) in an activity's layout. This happens once, in the constructor,
 * and getters hand the views out. The activity must already have set its content view, as
 * MainActivity does before building one; otherwise findViewById finds nothing and every field is
 * null.
 */
package tormevel.fast.batterycharge.scan;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import tormevel.fast.batterycharge.R;
import tormevel.fast.batterycharge.circularprogress.CircularProgressView;

/**
 * The five scan rows' views, looked up once in the screen's layout.
 */
public class CacheViews {
	/**
	 * These are the size text views, one per row; the tests read them for strings such as "8 KB"
	 * or "0 KB".
	 */
	private final TextView systemText;
	private final TextView apkText;
	private final TextView adCacheText;
	private final TextView downloadText;
	private final TextView binText;

	/**
	 * These are the progress circles, one per row; the tests expect each to be VISIBLE while its
	 * row has not reported and GONE once it has.
	 */
	private final CircularProgressView systemProgress;
	private final CircularProgressView apkProgress;
	private final CircularProgressView adCacheProgress;
	private final CircularProgressView downloadProgress;
	private final CircularProgressView binProgress;

	/**
	 * These are the check images, one per row; the tests expect the opposite of the circles: GONE
	 * before a row reports and VISIBLE after.
	 */
	private final ImageView systemCheck;
	private final ImageView apkCheck;
	private final ImageView adCacheCheck;
	private final ImageView downloadCheck;
	private final ImageView binCheck;

	/**
	 * Every field is final and set only here, so each row's views stay fixed for this object's
	 * life. The ids pair up the same way as the test's ROWS table: text, progress, check.
	 */
	public CacheViews(Activity activity) {
		systemText = activity.findViewById(R.id.tv_system_size);
		apkText = activity.findViewById(R.id.tv_apk_size);
		adCacheText = activity.findViewById(R.id.tv_ad_cache_size);
		downloadText = activity.findViewById(R.id.tv_download_size);
		binText = activity.findViewById(R.id.tv_bin_size);
		systemProgress = activity.findViewById(R.id.progress_system);
		apkProgress = activity.findViewById(R.id.progress_apk);
		adCacheProgress = activity.findViewById(R.id.progress_ad_cache);
		downloadProgress = activity.findViewById(R.id.progress_download);
		binProgress = activity.findViewById(R.id.progress_bin);
		systemCheck = activity.findViewById(R.id.iv_system_check);
		apkCheck = activity.findViewById(R.id.iv_apk_check);
		adCacheCheck = activity.findViewById(R.id.iv_ad_cache_check);
		downloadCheck = activity.findViewById(R.id.iv_download_check);
		binCheck = activity.findViewById(R.id.iv_bin_check);
	}

	/**
	 * The getters return the looked-up views themselves, not copies, so a caller that changes one
	 * changes what the screen shows.
	 */
	public TextView getSystemText() {
		return systemText;
	}

	public TextView getApkText() {
		return apkText;
	}

	public TextView getAdCacheText() {
		return adCacheText;
	}

	public TextView getDownloadText() {
		return downloadText;
	}

	public TextView getBinText() {
		return binText;
	}

	public CircularProgressView getSystemProgress() {
		return systemProgress;
	}

	public CircularProgressView getApkProgress() {
		return apkProgress;
	}

	public CircularProgressView getAdCacheProgress() {
		return adCacheProgress;
	}

	public CircularProgressView getDownloadProgress() {
		return downloadProgress;
	}

	public CircularProgressView getBinProgress() {
		return binProgress;
	}

	public ImageView getSystemCheck() {
		return systemCheck;
	}

	public ImageView getApkCheck() {
		return apkCheck;
	}

	public ImageView getAdCacheCheck() {
		return adCacheCheck;
	}

	public ImageView getDownloadCheck() {
		return downloadCheck;
	}

	public ImageView getBinCheck() {
		return binCheck;
	}
}
