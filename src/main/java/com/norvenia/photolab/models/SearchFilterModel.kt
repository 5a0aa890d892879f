/*
 * Pairs a search filter with its localized display text as typed content whose id is derived from
 * the filter, and carries both across Parcels, storing the text as a JSON string.
 */
package com.norvenia.photolab.models

import android.os.Parcel
import android.os.Parcelable
import com.norvenia.photolab.models.config.Localized
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.utils.KtUtils

class SearchFilterModel(
    val filterInfo: SearchFilterInfo,
    val text: LocalizedString
) : TypedContent(calcId(filterInfo), TYPE), Parcelable {

    /**
     * Not written to the parcel, so a restored model starts at 0.
     */
    var count = 0

    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<SearchFilterInfo>(SearchFilterInfo::class.java.classLoader)!!,
        LocalizedString.fromJson(parcel.readString())!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(filterInfo, flags)
        dest.writeString(Localized.getJson(text))
    }

    override fun describeContents() = 0

    fun getFilterName(): String = filterInfo.name

    companion object {
        val TAG = KtUtils.getTag(SearchFilterModel::class)

        private const val TYPE = "search_filter"

        @JvmField
        val CREATOR: Parcelable.Creator<SearchFilterModel> = object : Parcelable.Creator<SearchFilterModel> {
            override fun createFromParcel(parcel: Parcel): SearchFilterModel = SearchFilterModel(parcel)

            override fun newArray(size: Int): Array<SearchFilterModel?> = arrayOfNulls(size)
        }

        /**
         * Widens the filter's hash code to Long and ORs fixed bits into it; a negative hash stays
         * negative after widening.
         */
        fun calcId(filterInfo: SearchFilterInfo): Long {
            var result = filterInfo.hashCode().toLong()
            result = result or 0x000c3500
            return result
        }
    }
}
