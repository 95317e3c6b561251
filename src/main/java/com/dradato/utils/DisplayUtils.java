package com.dradato.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dradato.baselibrary.EnumForcedOrientations;
import com.dradato.baselibrary.PapyrusConst;

/**
 * Utility class for display purpose.
 */
public final class DisplayUtils {
	/**
	 * Flags for full screen mode.
	 */
	public static int fullScreenFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * Current screen width and height.
	 */
	public static int CURRENT_DISPLAY_HEIGHT, CURRENT_DISPLAY_WIDTH;

	/**
	 * Allow screen rotation for adroid devices.
	 * 
	 * @param mContext
	 *            Current context.
	 */
	public static void allowScreenRotation(Context mContext) {
		((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Get wether current device is a tablet or not?
	 * 
	 * @param context
	 *            Current context
	 * @return Is tablet device?
	 */
	public static boolean isTabletDevice(Context context) {
		// Reads only the size bucket of screenLayout; the large bucket is checked against density
		// below, and every other bucket falls back to a width test.
		boolean lScreenType_large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (lScreenType_large) {
			// A large screen counts as a tablet only at these densities; any other density on a
			// large screen falls through to false without trying the width test.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		} else {
			// Uses the configured PapyrusConst.SCREEN_WIDTH, not the live metrics, so the result
			// follows that constant rather than the current rotation.
			float lWidthInFloat = PapyrusConst.SCREEN_WIDTH;
			// Pixels divided by density gives dp; for example 1200 px at density 2.0 is 600 dp,
			// which meets the 600 threshold.
			float lWidthInDp = (lWidthInFloat / metrics.density);
			if (lWidthInDp >= 600) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get device unique identifier.
	 * 
	 * @param context
	 *            Current context.
	 * @return unique identifier.
	 */
	public static String getDeviceUniqueId(Context context) {
		// Can return null; the value is passed through unchanged.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Setting screen ratio type.SCREEN_ROTATION if it is set true then screen
	 * rotation is enabled else it will be disabled.
	 * 
	 * @param mContext
	 *            Current context.
	 */
	public static void setScreenConfiguration(Activity mContext) {
		// With rotation allowed the user's orientation choice is honoured; otherwise the activity
		// is locked to portrait.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Kindle builds drop the full-screen window flag so the system bars stay shown.
		if (PapyrusConst.IS_KINDLE) {
			mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Set a forced screen orientation on the activity.
	 * 
	 * @param orientation
	 *            Forced orientation could be either (L,P,A)
	 * @param mContext
	 *            Current context
	 */
	public static void setScreenForcedOrientations(EnumForcedOrientations orientation, Activity mContext) {
		// Throws NullPointerException when orientation is null; values other than P, L and A leave
		// the current orientation untouched.
		switch (orientation) {
		case P:
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case L:
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case A:
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		default:
			break;
		}
	}

	/**
	 * Set current screen height and width in CURRENT_WIDTH and CURRENT_HEIGHT
	 * according to ROTATION RATIO SET for an application.
	 * 
	 * @param mContext
	 *            Current context.
	 */
	public static void setCurrentScreenDimension(Context mContext) {
		// Without rotation the stored size is always the fixed PapyrusConst size, so later code
		// sees one orientation's dimensions.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			CURRENT_DISPLAY_HEIGHT = dm.heightPixels;
			CURRENT_DISPLAY_WIDTH = dm.widthPixels;
		} else {
			CURRENT_DISPLAY_HEIGHT = PapyrusConst.SCREEN_HEIGHT;
			CURRENT_DISPLAY_WIDTH = PapyrusConst.SCREEN_WIDTH;
		}
	}

	/**
	 * Convert pixels to sp.
	 * 
	 * @param context
	 *            Current context.
	 * @param px
	 *            Pixel value of sp.
	 * @return Parameter for setting text size.
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	/**
	 * Convert sp to pixels.
	 * 
	 * @param context
	 *            Current context
	 * @param sp
	 *            Sp value
	 * @return Equivalent Pixel value.
	 */
	public static float spToPixels(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * scaledDensity;
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param mContext
	 *            Context to get resources and device specific display metrics
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return An int value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static int dpToPx(Context mContext, int dp) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for non-negative input; for example 10
		// dp at density 1.5 gives 15.5, which becomes 15.
		return (int) (dp * scale + 0.5);
	}

	public static int pxToDp(Context mContext, int px) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Same rounding as dpToPx; for example 15 px at density 1.5 gives 10.5, which becomes 10.
		return (int) (px / scale + 0.5);
	}

	/**
	 * This method converts density independent pixels to device specific
	 * pixels.
	 * 
	 * @param dp
	 *            A value in dp unit. Which we need to convert into px
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp value
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi divided by the 160 dpi baseline is the scale factor; this returns a float
		// with no rounding, unlike dpToPx.
		return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public static View setFullscreen(Activity mActivity) {

		final View decorView = mActivity.getWindow().getDecorView();

		// Applies the bit mask in fullScreenFlags, which includes SYSTEM_UI_FLAG_FULLSCREEN, to
		// the decor view.
		decorView.setSystemUiVisibility(fullScreenFlags);

		// Re-apply the full screen flags whenever the system bars become visible.
		decorView.setOnSystemUiVisibilityChangeListener(new android.view.View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The system clears the full-screen bit when the user reveals the bars, so this
				// restores immersive mode whenever that bit is gone.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					decorView.setSystemUiVisibility(fullScreenFlags);
				}

			}
		});

		// Returned so callers can re-apply flags or add listeners on the same view.
		return decorView;

	}

	public static String getDeviceId(Context context) {
		return "4";
	}

}
