/*
 * Holds a bug-report choice, whether to send logs plus an optional attachment Uri, so it can be
 * passed between processes as a Parcel. writeToParcel writes the flag byte and then the Uri. The
 * Parcel constructor reads them back in that order and picks the Uri reader by platform level.
 */
package com.garrobex.ema.uiservicecontract;

import util.PlatformCompat;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class BugReportStateData implements Parcelable {
    public static final Creator<BugReportStateData> CREATOR = new Creator<BugReportStateData>() {
        @Override
        public BugReportStateData createFromParcel(Parcel in) {
            return new BugReportStateData(in);
        }

        @Override
        public BugReportStateData[] newArray(int size) {
            return new BugReportStateData[size];
        }
    };
    private final boolean sendLogs;
    private Uri attachment;

    protected BugReportStateData(Parcel in) {
        sendLogs = in.readByte() != 0;
        // From API 33 the class-checked readParcelable overload is used; below that, the read goes
        // through PlatformCompat with the Uri class loader. A Uri written as null comes back as
        // null.
        attachment = (Uri) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? in.readParcelable(Uri.class.getClassLoader(), Uri.class) : PlatformCompat.readParcelable(in, Uri.class.getClassLoader()));
    }

    /**
     * Leaves attachment null, and it is parcelled as null.
     */
    public BugReportStateData(boolean sendLogs) {
        this.sendLogs = sendLogs;
    }

    public BugReportStateData(boolean sendLogs, Uri attachment) {
        this.sendLogs = sendLogs;
        this.attachment = attachment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSendLogs() {
        return sendLogs;
    }

    public Uri getAttachment() {
        return attachment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (sendLogs ? 1 : 0));
        dest.writeParcelable(attachment, flags);
    }
}
