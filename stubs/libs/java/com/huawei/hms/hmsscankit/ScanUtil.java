// Stand-in for the HMS Scan Kit entry point (com.huawei.hms.hmsscankit.ScanUtil), which no
// registry here serves. A camera scanner is a device and is not rebuilt: startScan opens
// ScanStandInActivity, where the code is typed, via activity.startActivityForResult, so the
// result (an HmsScan in the "SCAN_RESULT" extra) reaches that activity's onActivityResult.
// Written from the callers (CallFragment).
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/** Starts a scan. */
public final class ScanUtil {

    /** The extra under which the scan screen returns its HmsScan. */
    public static final String RESULT = "SCAN_RESULT";

    private ScanUtil() {
    }

    /**
     * Opens the stand-in scan screen for a result under requestCode.
     */
    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanStandInActivity.class);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }
}
