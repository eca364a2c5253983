/*
 * Returns the TV type when the UI mode manager reports television. Otherwise it converts the
 * shorter side of the given pixel size to dp and returns tablet at 600 dp or more, and phone below
 * that; for example, 1200×1920 px at density 2.0 gives 600 dp, which is a tablet.
 */
package com.briterex.myet8;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

/**
 * Tells a television, a tablet and a phone apart.
 */
public class DisplayTypeSelector {
    public static String getDisplayType(Context context, Point size) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return FullscreenActivity.DEVICE_TYPE_TV;
        }
        float density = context.getResources().getDisplayMetrics().density;
        float smallestWidthDp = Math.min(size.x, size.y) / density;
        if (smallestWidthDp >= 600) {
            return FullscreenActivity.DEVICE_TYPE_TABLET;
        }
        return FullscreenActivity.DEVICE_TYPE_PHONE;
    }
}
