// Stand-in for the HMS Scan Kit result class (com.huawei.hms.ml.scan.HmsScan), which no registry
// here serves: a Parcelable holding the scanned text in the public field originalValue, as
// MainActivity and CallFragment read it from the "SCAN_RESULT" extra. Written from the callers.
package com.huawei.hms.ml.scan;

import android.os.Parcel;
import android.os.Parcelable;

/** One scanned code: only its text is kept. */
public class HmsScan implements Parcelable {

    /** The code's text as scanned (here: as typed). */
    public String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    protected HmsScan(Parcel in) {
        this.originalValue = in.readString();
    }

    public String getOriginalValue() {
        return originalValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in);
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}
