/*
 * Reports whether the web share processor already has a result file that exists on disk; a null
 * file yields false.
 */
package unnamed;

import com.norvenia.photolab.utils.web.WebShareProcessor;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class WebShareFileExistsCheck implements Function0 {
    public final WebShareProcessor processor;

    public WebShareFileExistsCheck(WebShareProcessor webShareProcessor) {
        this.processor = webShareProcessor;
    }

    @Override
    public final Object invoke() {
        File file = this.processor.resultFile;
        return Boolean.valueOf(file != null && file.exists());
    }
}
