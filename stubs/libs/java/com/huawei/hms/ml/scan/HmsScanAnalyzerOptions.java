// Stand-in for the HMS Scan Kit options class (com.huawei.hms.ml.scan.HmsScanAnalyzerOptions),
// which no registry here serves: built with new HmsScanAnalyzerOptions.Creator().create(), as
// CallFragment does. The stand-in scanner has no options that change anything; written from the
// callers.
package com.huawei.hms.ml.scan;

/** Options for a scan; the stand-in has none. */
public class HmsScanAnalyzerOptions {

    /** Builder for the options. */
    public static class Creator {
        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}
