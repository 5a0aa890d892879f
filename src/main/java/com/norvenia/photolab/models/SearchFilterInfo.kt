/*
 * Describes the fixed set of search filters and maps search input and configured suggestions onto
 * them. Each filter has a name used as its lookup key, an icon, and either an isFace/isAnimated
 * boolean or an integer flag code. FILTERS is the catalogue and FILTERS_MAP indexes it by name.
 * getKeywords and getSuggestions join that index against keyword and suggestion data read from
 * Settings, dropping any entry whose name is not in the catalogue. Instances are passed between
 * components as Parcelables.
 */
package com.norvenia.photolab.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.informe.halloween.R
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Locale

class SearchFilterInfo(
    val name: String,
    val isFace: Boolean = false,
    val isAnimated: Boolean = false,
    val flag: Int?,
    val iconRes: Int
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them (name, isFace, isAnimated,
     * nullable flag, icon), so changing one side requires changing the other.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        UtilsCommon.readBoolean(parcel),
        UtilsCommon.readBoolean(parcel),
        UtilsCommon.readNullableInt(parcel),
        parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        // Each boolean is written with writeBoolean on Android Q and later and as a 0/1 int before
        // that, while the constructor reads both through UtilsCommon.readBoolean.
        if (UtilsCommon.isAtLeastQ()) {
            dest.writeBoolean(isFace)
        } else {
            dest.writeInt(if (isFace) 1 else 0)
        }
        if (UtilsCommon.isAtLeastQ()) {
            dest.writeBoolean(isAnimated)
        } else {
            dest.writeInt(if (isAnimated) 1 else 0)
        }
        // Paired with UtilsCommon.readNullableInt in the constructor.
        UtilsCommon.writeNullableInt(dest, flag)
        dest.writeInt(iconRes)
    }

    override fun describeContents() = 0

    companion object {

        val TAG = KtUtils.getTag(SearchFilterInfo::class)

        @JvmField
        val CREATOR: Parcelable.Creator<SearchFilterInfo> = object : Parcelable.Creator<SearchFilterInfo> {
            override fun createFromParcel(parcel: Parcel): SearchFilterInfo = SearchFilterInfo(parcel)

            override fun newArray(size: Int): Array<SearchFilterInfo?> = arrayOfNulls(size)
        }

        /**
         * The face and animated entries carry a null flag and are identified by their boolean,
         * while every other entry has its own distinct flag code.
         */
        val FILTERS: List<SearchFilterInfo> = listOf(
            SearchFilterInfo(
                "face_detection",
                isFace = true,
                iconRes = R.drawable.ic_face_detection,
                flag = null,
            ),
            SearchFilterInfo(
                "animated",
                isAnimated = true,
                iconRes = R.drawable.ic_animated,
                flag = null
            ),
            SearchFilterInfo(
                "background_replacement",
                iconRes = R.drawable.ic_background_replacement,
                flag = 8,
            ),
            SearchFilterInfo(
                "figure_detection",
                iconRes = R.drawable.ic_figure,
                flag = 1,
            ),
            SearchFilterInfo(
                "animal_face_detection",
                iconRes = R.drawable.ic_animal_detection,
                flag = 3,
            ),
            SearchFilterInfo(
                "sky_changer",
                iconRes = R.drawable.ic_sky_changer,
                flag = 6,
            ),
            SearchFilterInfo(
                "cat_face_detection",
                iconRes = R.drawable.ic_cat_detection,
                flag = 4,
            ),
            SearchFilterInfo(
                "dog_face_detection",
                iconRes = R.drawable.ic_dog_detection,
                flag = 5,
            ),
            SearchFilterInfo(
                "clothes_detection",
                iconRes = R.drawable.ic_clothes_detection,
                flag = 2,
            ),
            SearchFilterInfo(
                "hair_detection",
                iconRes = R.drawable.ic_hair_detection,
                flag = 0,
            ),
            SearchFilterInfo(
                "neuro_portrait",
                iconRes = R.drawable.ic_neuro_portrait,
                flag = 12,
            ),
            SearchFilterInfo(
                "has_sound",
                isAnimated = false,
                iconRes = R.drawable.ic_music,
                flag = 7,
            )
        )

        /**
         * Keyed by name, and since the names in FILTERS are distinct, no entry is overwritten.
         */
        val FILTERS_MAP: Map<String, SearchFilterInfo> = FILTERS.map { it.name to it }.toMap()

        @JvmStatic
        fun getKeywords(context: Context, key: String?): List<SearchFilterInfo>? {
            // An empty or null key returns null, as does missing keyword data, so callers must
            // tell null apart from an empty list.
            if (TextUtils.isEmpty(key)) return null
            val searchKeywords = Settings.getSearchKeywords(context) ?: return null
            // Keeps each filter whose keyword string contains the key, ignoring case; for example,
            // the key "Sky" matches a sky_changer entry of "sky, clouds". Names not in FILTERS_MAP
            // and null keyword strings are dropped, and the result follows the key order of the
            // settings map.
            return searchKeywords.keys.mapNotNull { filterName ->
                val filter =
                    FILTERS_MAP[filterName] ?: return@mapNotNull null
                (searchKeywords.getValue(filterName)?.lowercase(Locale.ROOT)
                    ?.contains(key!!.lowercase(Locale.ROOT)) == true)
                    .takeIf { it }
                    ?.let { filter }
            }
        }

        fun getSuggestions(context: Context): List<SearchFilterModel> {
            // Missing suggestion data yields an empty list rather than null, unlike getKeywords.
            val suggestions = Settings.getSearchSuggestions(context) ?: return emptyList()
            // A suggestion is kept only if its id names a known filter and it has a title, and
            // that title becomes the model's text.
            return suggestions.mapNotNull { suggestion ->
                val filter = FILTERS_MAP[suggestion.id] ?: return@mapNotNull null
                val title = suggestion.title ?: return@mapNotNull null
                return@mapNotNull SearchFilterModel(filter, title)
            }
        }
    }
}
