package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.controls.statedview.StatedView;

/** Types of the lists whose rows can be checked. */
public class MultiChoiceController {

    public interface OnMultiChoiceListener {
    }

    /**
     * A row that can show a checked state through its checkable view. The click view, when given,
     * sends its clicks and long clicks to this holder.
     */
    public static abstract class MultiChoiceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        @Nullable
        public final StatedView checkable;

        public MultiChoiceViewHolder(View itemView, @Nullable View clickView, @Nullable StatedView checkable) {
            super(itemView);
            this.checkable = checkable;
            if (clickView != null) {
                clickView.setOnClickListener(this);
                clickView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
