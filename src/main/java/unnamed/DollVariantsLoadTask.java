package unnamed;

import com.norvenia.photolab.doll.DollProcessor;
import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.doll.DollViewModel;
import com.norvenia.photolab.models.config.Settings;

import java.util.Collections;

/**
 * Runs on the view model's load thread: processes the photo by each variant of the style that is
 * not at hand yet, publishing what is at hand after each, then shows the current layout again.
 */
public final class DollVariantsLoadTask implements Runnable {
    public final DollViewModel viewModel;
    public final Settings.Doll.Style style;

    public DollVariantsLoadTask(DollViewModel viewModel, Settings.Doll.Style style) {
        this.viewModel = viewModel;
        this.style = style;
    }

    @Override
    public void run() {
        try {
            for (Settings.Doll.StyleVariant variant : DollProcessor.getMissingResources(style, viewModel.resourceCache)) {
                try {
                    DollProcessor.getResult(viewModel, Collections.singletonList(variant.resultComboId));
                } catch (Throwable e) {
                    // a variant that fails is left out of the chooser; the others still load,
                    // unless the load was cancelled (cancelLoad interrupts this thread)
                    if (viewModel.loadThread != Thread.currentThread()) break;
                }
                if (viewModel.loadThread == Thread.currentThread()) {
                    viewModel.resourcesState.postValue(DollResourcesState.loading(DollProcessor.getResources(style, viewModel.resourceCache)));
                }
            }
        } catch (Throwable e) {
            // if the variants cannot be listed, the layout shows as before
        }
        viewModel.loadLayout();
    }
}
