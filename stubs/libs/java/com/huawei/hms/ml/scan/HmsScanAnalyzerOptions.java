// Stand-in for the HMS Scan Kit options class (com.huawei.hms.ml.scan.HmsScanAnalyzerOptions),
// which no registry here serves: built with new HmsScanAnalyzerOptions.Creator().create(), as
// CallFragment does. The stand-in scanner has no options that change anything; written from the
// callers.
package com.huawei.hms.ml.scan;

/** Options for a scan; only the asked-for code types are kept. */
public class HmsScanAnalyzerOptions {

    /** The code types asked for (HmsScan.ALL_SCAN_TYPE when none were set). */
    public final int[] scanTypes;

    private HmsScanAnalyzerOptions(int[] scanTypes) {
        this.scanTypes = scanTypes;
    }

    /** Builder for the options. */
    public static class Creator {
        private int[] scanTypes = {HmsScan.ALL_SCAN_TYPE};

        public Creator() {
        }

        /** Sets the code types to look for; ignored by the stand-in scanner. */
        public Creator setHmsScanTypes(int type, int... moreTypes) {
            int[] all = new int[1 + moreTypes.length];
            all[0] = type;
            System.arraycopy(moreTypes, 0, all, 1, moreTypes.length);
            scanTypes = all;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes.clone());
        }
    }
}
