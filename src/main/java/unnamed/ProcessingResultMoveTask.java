/*
 * Moves a processing result file to the target Uri's path and reports the outcome as StatedData.
 * On success, the event is copied with the new Uri in place of resultUri and every other field
 * carried over. Any failure, including a rename that returns false, becomes an ERROR state
 * carrying the exception, so nothing is thrown to the caller.
 */
package unnamed;

import android.net.Uri;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.livedata.StatedData;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class ProcessingResultMoveTask implements Function0 {
    public final ProcessingResultEvent event;
    public final Uri uri;

    @Override
    public final Object invoke() {
        StatedData statedData;
        try {
            if (new File(event.resultUri.getPath()).renameTo(new File(uri.getPath()))) {
                statedData = new StatedData(StatedData.State.OK, new ProcessingResultEvent(event.sessionId, event.template, uri, event.source, event.variantIndex, event.extras, event.metadata), null, null, null);
            } else {
                throw new CouldNotOpenImageException();
            }
        } catch (Throwable e) {
            statedData = new StatedData(StatedData.State.ERROR, null, e, null, null);
        }
        return statedData;
    }

    public ProcessingResultMoveTask(ProcessingResultEvent event, Uri uri) {
        this.event = event;
        this.uri = uri;
    }
}
