/*
 * Binds a list of search content to one row layout. SearchFilterModel rows show an icon, localized
 * text and a count, and SearchResultModel rows show the effect title and a localized group name.
 * Any other TypedContent leaves the row's views as they were. The adapter may sit inside a
 * GroupRecyclerViewAdapter, in which case refresh notifies that outer adapter at shifted
 * positions. Row clicks go to the listener together with the holder.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.models.SearchFilterModel;
import com.norvenia.photolab.models.SearchResultModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;

import java.util.Collections;
import java.util.List;

/** The effect search's rows: suggested filters with their effect counts, or the effects found. */
public class FxSearchListAdapter extends GroupAdapter<FxSearchListAdapter.ItemHolder> {
    public final Context context;
    public final OnItemClickListener listener;
    /**
     * Starts empty, so counting and binding work before the first search.
     */
    public List<? extends TypedContent> items = Collections.emptyList();
    public String query;

    public FxSearchListAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Rebinds the rows from first to last; -1, -1: all of them, after new items. */
    public void refresh(int first, int last) {
        // When this adapter is nested, notifications go to the outer one; otherwise to this
        // adapter itself.
        RecyclerView.Adapter<?> outer = groupRecyclerViewAdapter != null ? groupRecyclerViewAdapter : this;
        if (first < 0 || last < 0) {
            outer.notifyDataSetChanged();
        } else {
            // Example: refresh(2, 4) notifies 4 - 2 + 1 = 3 rows, starting at getPositionInfo's
            // position for local row 2, or at 2 itself when not nested or when no info is found.
            GroupRecyclerViewAdapter.PositionInfo start = groupRecyclerViewAdapter != null
                    ? groupRecyclerViewAdapter.getPositionInfo(this, first) : null;
            outer.notifyItemRangeChanged(start != null ? start.position : first, last - first + 1);
        }
    }

    @Override
    public TypedContent getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_fx_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        TypedContent item = items.get(position);
        if (item instanceof SearchFilterModel) {
            SearchFilterModel filter = (SearchFilterModel) item;
            holder.icon.setImageResource(filter.getFilterInfo().getIconRes());
            holder.title.setText(LocalizedString.getLocalized(context, filter.getText()));
            holder.subtitle.setText(String.valueOf(filter.getCount()));
        } else if (item instanceof SearchResultModel) {
            SearchResultModel result = (SearchResultModel) item;
            // Results show no icon, and clearing it keeps a recycled filter row's icon from
            // lingering.
            holder.icon.setImageDrawable(null);
            holder.title.setText(result.templateModel.title);
            // groupName is parsed from JSON on every bind.
            holder.subtitle.setText(LocalizedString.getLocalized(context, LocalizedString.fromJson(result.groupName)));
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a null listener, row clicks do nothing.
            if (listener != null) listener.onItemClick(this, v);
        }
    }
}
