/*
 * Loads the content items of one section from the local database, inserts ad entries from the
 * repeat models configured for the placement, and sorts the combined list. openCursor picks the
 * query and stores repeatModels and sortOrder as a side effect, and buildResult reads them.
 * buildResult therefore only works after openCursor has run on the same loader.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.utils.Sorter;

import java.util.ArrayList;
import java.util.List;

public class ContentCursorLoader extends BasicCursorDataLoader<List<TypedContent>> {

    public final int contentType;
    public final String sortKey;
    public final int sectionId;

    public ArrayList<RepeatModel> repeatModels;
    public Sort sortOrder;

    public ContentCursorLoader(Context context, int contentType, int sectionId, String sortKey) {
        super(context);
        this.contentType = contentType;
        this.sectionId = sectionId;
        this.sortKey = sortKey;
    }

    @Override
    public CompatCursor openCursor() {
        DbHelper dbHelper = DbHelper.getInstance(getContext());
        Cursor cursor;
        String
                placementKey = contentType == 2300000 ? "effects" : sortKey;
        repeatModels = Settings.getAdsRepeatModels(getContext(), placementKey);
        // Three types share the query with false as its flag, and 2300000 uses true. Any other
        // type throws before a cursor is opened.
        switch (contentType) {
            case 2200000:
            case 2400000:
            case 2500000: {
                sortOrder = dbHelper.getSort(false, sectionId);
                cursor = dbHelper.getContentCursor(false, sectionId);
                break;
            }
            case 2300000: {
                sortOrder = dbHelper.getSort(true, sectionId);
                cursor = dbHelper.getContentCursor(true, sectionId);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown ContentType: " + contentType);
        }

        return new CompatCursor(cursor);
    }

    @Override
    public ArrayList<TypedContent> buildResult(Cursor cursor) {

        ArrayList<TypedContent> contentList = DbHelper.readContentList(getContext(), cursor);

        //inject ads into the content list
        RepeatModel.fillContentList(contentList, repeatModels, 0);

        // Sorting runs after ad injection, so injected entries pass through Sorter along with the
        // content.
        Sorter.sort(getContext(), contentList, sortOrder, sortKey);

        return contentList;
    }
}
