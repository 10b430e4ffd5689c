/*
 * Carries one playable media item between Android components as a Parcelable. writeToParcel and
 * Creator.createFromParcel must handle fields in exactly the same order, because a Parcel stores
 * values without names. Nullable numbers and the nullable Boolean are written as a presence flag
 * followed by the value. Equality and hashing depend only on mediaId.
 */
package br.com.torbevo.apps.model

import android.os.Parcel
import android.os.Parcelable

data class PlayerMediaData(
        val originalJson: String,
        val contentId: String,
        val mediaType: String,
        val mediaId: String,
        val url: String,
        val title: String,
        val video: Boolean,
        val headline: String? = null,
        val coverLarge: String? = null,
        val coverSmall: String? = null,
        val useWebViewPlayer: Boolean = false,
        var fromStart: Boolean = false,
        val shareUrl: String? = null,
        val closeInSeconds: Int? = null,
        val live: Boolean? = null,
        val safeArea: String? = null,
        val mediaBarHeight: Int? = null,
        val progressSeconds: Long? = null
) : Parcelable {

    /**
     * Two items with the same mediaId are equal even if url, title or any other field differs,
     * which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlayerMediaData
        if (mediaId != other.mediaId) return false

        return true
    }

    override fun hashCode(): Int {
        return mediaId.hashCode()
    }

    /**
     * Joins the two ids with a dot, so contentId "12" and mediaId "7" give "12.7".
     */
    fun mediaPathId() = "$contentId.$mediaId"

    override fun toString(): String {
        return "PLayerMediaData(originalJson='$originalJson', contentId='$contentId', mediaType='$mediaType', mediaId='$mediaId', url='$url', title='$title', video=$video, headline=$headline, coverLarge=$coverLarge, coverSmall=$coverSmall, useWebViewPlayer=$useWebViewPlayer, fromStart=$fromStart, progressSeconds=$progressSeconds)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(originalJson)
        out.writeString(contentId)
        out.writeString(mediaType)
        out.writeString(mediaId)
        out.writeString(url)
        out.writeString(title)
        // Booleans are written as 1 or 0 and read back with any nonzero value meaning true.
        out.writeInt(if (video) 1 else 0)
        out.writeString(headline)
        out.writeString(coverLarge)
        out.writeString(coverSmall)
        out.writeInt(if (useWebViewPlayer) 1 else 0)
        out.writeInt(if (fromStart) 1 else 0)
        out.writeString(shareUrl)
        // A single 0 marks null; otherwise 1 is written and then the value, so a closeInSeconds of
        // 30 takes two ints: 1, 30.
        closeInSeconds?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)
        live?.let {
            out.writeInt(1)
            // The flag plus a 1 or 0 value keeps null, false and true distinct.
            out.writeInt(if (it) 1 else 0 )
        } ?: out.writeInt(0)
        out.writeString(safeArea)
        mediaBarHeight?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)
        // The flag is an int but the value is a long, so the reader must call readLong after a 1.
        progressSeconds?.let {
            out.writeInt(1)
            out.writeLong(it)
        } ?: out.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<PlayerMediaData> {
        override fun createFromParcel(parcel: Parcel): PlayerMediaData {
            // Reads in writeToParcel's order; the first six are non-null properties, so the !!
            // asserts the strings that were always written.
            return PlayerMediaData(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt().let { if(it == 0) null else parcel.readInt() },
                    parcel.readInt().let { if(it == 0) null else (parcel.readInt() != 0) },
                    parcel.readString(),
                    parcel.readInt().let { if(it == 0) null else parcel.readInt() },
                    parcel.readInt().let { if(it == 0) null else parcel.readLong() }
            )
        }

        override fun newArray(size: Int): Array<PlayerMediaData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlayerMediaData> = Creator()
    }
}
