package app.notification;

import java.util.regex.Pattern;

/** Shared patterns. */
public class PatternHolder {

    /** The organization (O=) of an X.500 distinguished name, in group 1. */
    public static final Pattern organizationPattern = Pattern.compile("(?:^|,\\s*)O=([^,]*)");

    /**
     * One store download/install the market notification reports; setState posts the
     * notification of the new state (MarketNotifier).
     */
    public static class DownloadItem {
        public String packageName = "";
        public String displayName = "";
        public String apkPath = "";
        public boolean showNotification = true;
        public final AppLabel appInfo = new AppLabel();
        private MarketNotifier.DownloadState state = MarketNotifier.DownloadState.STILL_NOT_START;
        private Throwable error;
        private final Progress progress = new Progress();

        public MarketNotifier.DownloadState getState() { return state; }

        public void setState(MarketNotifier.DownloadState state) {
            this.state = state;
            MarketNotifier.showDownloadNotification(this);
        }

        public Throwable getError() { return error; }

        public void setError(Throwable error) { this.error = error; }

        public Progress getProgress() { return progress; }
    }

    public static class AppLabel {
        public String name = "";
    }

    /** Bytes downloaded of the total (0 when unknown). */
    public static class Progress {
        public int downloadedSize;
        public int totalSize;

        public int getDownloadedSize() { return downloadedSize; }

        public int getTotalSize() { return totalSize; }

        /** 0 to 100, 0 while the total is unknown. */
        public double getPercentage() { return totalSize <= 0 ? 0 : downloadedSize * 100.0 / totalSize; }
    }
}
