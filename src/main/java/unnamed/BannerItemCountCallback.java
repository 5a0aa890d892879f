/*
 * Takes the result of an asynchronous count and, when it is positive, writes a plural-aware line
 * into the text_line2 TextView of the held view, using the fragment's resources to pick and format
 * the banner3_item3 plural.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.informe.halloween.R;
import com.norvenia.photolab.fragments.ProBannerResultFragment;
import com.norvenia.photolab.utils.KtUtils;

import java.util.Objects;

public final class BannerItemCountCallback implements KtUtils.OnPostExecute {
    public final ProBannerResultFragment fragment;
    public final View view;

    @Override
    public final void onPostExecute(Object value) {
        Integer count = (Integer) value;
        Objects.requireNonNull(fragment);
        // A null, zero or negative count leaves the text unchanged. For example, a count of 3
        // selects the plural form for 3 and also formats 3 into that string.
        if (count != null && 0 < count.intValue()) {
            ((TextView) view.findViewById(R.id.text_line2)).setText(fragment.getResources().getQuantityString(R.plurals.banner3_item3, count.intValue(), count));
        }
    }

    public BannerItemCountCallback(ProBannerResultFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }
}
