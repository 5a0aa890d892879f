/*
 * Starts the web share download when the toolbar's download item is clicked.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.WebShareActivity;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class WebShareMenuItemListener implements Toolbar.OnMenuItemClickListener {
    public final WebShareActivity activity;

    public WebShareMenuItemListener(WebShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Objects.requireNonNull(activity);
        // Returning false for a dead activity, a null item or any other item id lets other
        // handlers treat the click as unhandled.
        if (UtilsCommon.isDead(activity) || menuItem == null || menuItem.getItemId() != R.id.download) {
            return false;
        }
        activity.shareProcessor.download();
        return true;
    }
}
