package tormevel.fast.batterycharge.circularprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning circle a scan row shows until its scan reports.
 */
public class CircularProgressView extends ProgressBar {
	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
