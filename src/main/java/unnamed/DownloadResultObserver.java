/*
 * Records each download result on the share-draw activity and, for downloads the user asked for,
 * shows a "downloaded" notice. The notice is created on first need and then reused on that
 * activity.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.services.download.Downloader;

import java.util.Objects;

public final class DownloadResultObserver implements Observer {
    public final ShareDrawTransitionActivity activity;

    public DownloadResultObserver(ShareDrawTransitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        DownloadResult downloadResult = (DownloadResult) value;
        Objects.requireNonNull(activity);
        if (downloadResult == null) {
            return;
        }
        // The URI is stored for auto-downloads as well, before the auto check returns.
        activity.mDownloadedUri = downloadResult.getUri();
        if (downloadResult.isAutoDownload()) {
            return;
        }
        // The timestamp and notice apply only to user-started downloads.
        activity.downloadedTime = System.currentTimeMillis();
        if (activity.downloadedNotice == null) {
            activity.downloadedNotice = Downloader.Companion.createDownloadedNotice(activity, ProcessingResultEvent.Kind.VIDEO);
        }
        // While the UI is hidden the notice is kept but not shown.
        if (activity.isUiVisible) {
            activity.downloadedNotice.show();
        }
    }
}
