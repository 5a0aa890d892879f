/*
 * Carries a web page's share request between Android components as a Parcelable, with its
 * Instagram and Snapchat options nested as Parcelables of their own. Each class writes its fields
 * in a fixed order, and its reader takes them back in that same order, so the two sides must
 * change together. WebShareData embeds the two nested objects with writeParcelable and reads them
 * back through their own CREATORs.
 */
package com.norvenia.photolab.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * What a web page asked to share (the nativeShare callback): the page url, the result image url,
 * the share providers offered, and how to share.
 */
class WebShareData(
    val shareUrl: Uri?,
    val remoteResultUri: Uri?,
    val providers: IntArray?,
    val hashtag: String?,
    val noSound: Boolean,
    val autoSave: Boolean,
    val closeAfterShare: Boolean,
    val igData: WebShareIgData,
    val snapchatData: WebShareSnapchatData
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: two Uris, the int array, the
     * string, three 0/1 ints, then the two nested objects. The nested ones are asserted non-null,
     * so a parcel that lacks them fails here with a NullPointerException.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(Uri::class.java.classLoader),
        parcel.readParcelable(Uri::class.java.classLoader),
        parcel.createIntArray(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readParcelable(WebShareIgData::class.java.classLoader)!!,
        parcel.readParcelable(WebShareSnapchatData::class.java.classLoader)!!
    )

    /**
     * This order is the parcel format, so adding or moving a field means mirroring the change in
     * the private constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(shareUrl, flags)
        dest.writeParcelable(remoteResultUri, flags)
        dest.writeIntArray(providers)
        dest.writeString(hashtag)
        // Booleans are written as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (noSound) 1 else 0)
        dest.writeInt(if (autoSave) 1 else 0)
        dest.writeInt(if (closeAfterShare) 1 else 0)
        dest.writeParcelable(igData, flags)
        dest.writeParcelable(snapchatData, flags)
    }

    override fun describeContents() = 0

    companion object {
        val EXTRA = "web_share_data"

        @JvmField
        val CREATOR = object : Parcelable.Creator<WebShareData> {
            override fun createFromParcel(parcel: Parcel) = WebShareData(parcel)
            override fun newArray(size: Int) = arrayOfNulls<WebShareData>(size)
        }
    }
}

/** Instagram sharing: whether to offer direct, and the targets (feed, stories, direct) allowed. */
class WebShareIgData(val igDirect: Boolean, val igShareTo: Array<String>?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (igDirect) 1 else 0)
        dest.writeStringArray(igShareTo)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebShareIgData> {
            // Reads the flag and then the string array, matching writeToParcel's order; an array
            // written as null comes back as null.
            override fun createFromParcel(parcel: Parcel) = WebShareIgData(parcel.readInt() != 0, parcel.createStringArray())
            override fun newArray(size: Int) = arrayOfNulls<WebShareIgData>(size)
        }
    }
}

/** Snapchat sharing: sticker, attachment and caption, and the sticker's place (relative units). */
class WebShareSnapchatData(
    val stickerUrl: String?,
    val attachmentUrl: String?,
    val caption: String?,
    val stickerPosX: Double?,
    val stickerPosY: Double?,
    val stickerRotation: Double?,
    val stickerWidth: Double?,
    val stickerHeight: Double?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(stickerUrl)
        dest.writeString(attachmentUrl)
        dest.writeString(caption)
        // writeValue tags each value with its type, so a null coordinate survives the round trip
        // and reads back as null rather than 0.
        for (v in arrayOf(stickerPosX, stickerPosY, stickerRotation, stickerWidth, stickerHeight)) dest.writeValue(v)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebShareSnapchatData> {
            override fun createFromParcel(parcel: Parcel): WebShareSnapchatData {
                val cl = Double::class.java.classLoader
                return WebShareSnapchatData(
                    parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readValue(cl) as Double?, parcel.readValue(cl) as Double?, parcel.readValue(cl) as Double?,
                    parcel.readValue(cl) as Double?, parcel.readValue(cl) as Double?
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<WebShareSnapchatData>(size)
        }
    }
}
