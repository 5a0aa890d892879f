/*
 * Converts a PerfMetric into a byte array for the data transport layer using a protobuf
 * ArrayEncoder over an array of exactly the computed size. The single INSTANCE has no state.
 */
package unnamed;

import com.google.android.datatransport.Transformer;
import com.google.firebase.perf.v1.PerfMetric;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Logger;

public final class PerfMetricBytesTransformer implements Transformer {
    public static final PerfMetricBytesTransformer INSTANCE = new PerfMetricBytesTransformer();

    @Override // com.google.android.datatransport.Transformer
    public final Object apply(Object obj) {
        PerfMetric perfMetric = (PerfMetric) obj;
        Objects.requireNonNull(perfMetric);
        try {
            int size = perfMetric.m();
            byte[] bytes = new byte[size];
            Logger logger = CodedOutputStream.a;
            CodedOutputStream.ArrayEncoder encoder = new CodedOutputStream.ArrayEncoder(bytes, 0, size);
            perfMetric.g(encoder);
            // A nonzero result after encoding means the encoder and the size disagree, and that
            // throws instead of returning a partly filled array.
            if (encoder.F() != 0) {
                throw new IllegalStateException("Did not write as much data as expected.");
            }
            return bytes;
        } catch (IOException e) {
            // Checked IOException is wrapped, because Transformer.apply cannot throw it.
            throw new RuntimeException(perfMetric.o("byte array"), e);
        }
    }
}
