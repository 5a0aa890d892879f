package unnamed;

import android.net.Uri;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.livedata.StatedData;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Moves the result file to the target URI's path and wraps the outcome in StatedData. It never
 * throws.
 */
public final class ProcessingResultMoveTask implements Function0 {
    public final ProcessingResultEvent event;
    public final Uri uri;

    @Override
    public final Object invoke() {
        StatedData statedData;
        ProcessingResultEvent processingResultEvent = this.event;
        Uri target = this.uri;
        try {
            // renameTo reports most failures by returning false, for example a missing source or a
            // different filesystem. That becomes CouldNotOpenImageException so it ends in ERROR
            // like any thrown error.
            if (new File(processingResultEvent.resultUri.getPath()).renameTo(new File(target.getPath()))) {
                // A copy of the event where only resultUri changes, to the new location.
                statedData = new StatedData(StatedData.State.OK, new ProcessingResultEvent(processingResultEvent.sessionId, processingResultEvent.template, target, processingResultEvent.source, processingResultEvent.variantIndex, processingResultEvent.extras, processingResultEvent.metadata), null, null, null);
            } else {
                throw new CouldNotOpenImageException();
            }
        } catch (Throwable e) {
            statedData = new StatedData(StatedData.State.ERROR, null, e, null, null);
        }
        return statedData;
    }

    public ProcessingResultMoveTask(ProcessingResultEvent processingResultEvent, Uri uri) {
        this.event = processingResultEvent;
        this.uri = uri;
    }
}
