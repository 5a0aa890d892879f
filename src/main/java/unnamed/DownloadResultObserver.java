package unnamed;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.services.download.Downloader;

import java.util.Objects;

/**
 * Records a finished download on the share screen and notifies the user about manual ones.
 */
public final class DownloadResultObserver implements Observer {
    public final ShareDrawTransitionActivity activity;

    public DownloadResultObserver(ShareDrawTransitionActivity shareDrawTransitionActivity) {
        this.activity = shareDrawTransitionActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        ShareDrawTransitionActivity shareDrawTransitionActivity = this.activity;
        DownloadResult downloadResult = (DownloadResult) obj;
        Objects.requireNonNull(shareDrawTransitionActivity);
        if (downloadResult == null) {
            return;
        }
        // Stored for every non-null result, auto downloads included, before the early return.
        shareDrawTransitionActivity.mDownloadedUri = downloadResult.getUri();
        // Auto downloads get no timestamp and no notice.
        if (downloadResult.isAutoDownload()) {
            return;
        }
        shareDrawTransitionActivity.downloadedTime = System.currentTimeMillis();
        // The notice is created once and reused. It is shown only while the UI is visible.
        if (shareDrawTransitionActivity.downloadedNotice == null) {
            shareDrawTransitionActivity.downloadedNotice = Downloader.Companion.createDownloadedNotice(shareDrawTransitionActivity, ProcessingResultEvent.Kind.VIDEO);
        }
        if (shareDrawTransitionActivity.isUiVisible) {
            shareDrawTransitionActivity.downloadedNotice.show();
        }
    }
}
