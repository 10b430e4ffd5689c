/*
 * Holds a video id and its playback progress in seconds and makes it a Parcelable. writeToParcel
 * and CREATOR must handle the fields in the same order: id first, then progress.
 */
package br.com.torbevo.apps.model

import android.os.Parcel
import android.os.Parcelable

data class VideoModel(val id: String, var progressSeconds: Long) : Parcelable {

    override fun toString(): String {
        return "VideoModel(id='$id', progressSeconds=$progressSeconds)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(id)
            writeLong(progressSeconds)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoModel> {
            // readString() is asserted non-null, so a parcel whose first value is a null string
            // throws NullPointerException here.
            override fun createFromParcel(source: Parcel): VideoModel = VideoModel(
                source.readString()!!,
                source.readLong()
            )

            override fun newArray(size: Int): Array<VideoModel?> = arrayOfNulls(size)
        }
    }
}
