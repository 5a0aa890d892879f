/*
 * Runs when a SeekMap becomes available and copies its facts into the progressive media period's
 * fields. It then reports them to the owning ProgressiveMediaSource through u. The trailing x()
 * call is skipped when the period's x field is already true.
 */
package unnamed;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

public final class SeekMapReadyTask implements Runnable {
    public final /* synthetic */ SeekMap seekMap;
    public final /* synthetic */ ProgressiveMediaPeriod period;

    @Override // java.lang.Runnable
    public final void run() {
        ProgressiveMediaPeriod progressiveMediaPeriod = this.period;
        SeekMap seekMap = this.seekMap;
        // A non-null t makes the given map be ignored in favour of SeekMap.Unseekable. That map is
        // built from the large negative constant tested below and 0.
        progressiveMediaPeriod.A = progressiveMediaPeriod.t == null ? seekMap : new SeekMap.Unseekable(-9223372036854775807L, 0L);
        progressiveMediaPeriod.B = seekMap.i();
        int dataType = 1;
        // C is true only when H is -1 and the map's i() equals that constant. For example, an H of
        // 5000 gives false whatever i() returns.
        boolean z2 = progressiveMediaPeriod.H == -1L && seekMap.i() == -9223372036854775807L;
        progressiveMediaPeriod.C = z2;
        if (z2) {
            dataType = 7;
        }
        // D becomes 7 when C is true and 1 otherwise.
        progressiveMediaPeriod.D = dataType;
        ((ProgressiveMediaSource) progressiveMediaPeriod.i).u(progressiveMediaPeriod.B, seekMap.c(), progressiveMediaPeriod.C);
        // B, C and D are all set before this point, so x() sees the updated values.
        if (!progressiveMediaPeriod.x) {
            progressiveMediaPeriod.x();
        }
    }

    public /* synthetic */ SeekMapReadyTask(ProgressiveMediaPeriod progressiveMediaPeriod, SeekMap seekMap) {
        this.period = progressiveMediaPeriod;
        this.seekMap = seekMap;
    }
}
