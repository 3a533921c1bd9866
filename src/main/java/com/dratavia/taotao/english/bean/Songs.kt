/*
 * Holds a song entry's ids, URLs, level, unit, duration and flags so Android can pass it between
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. CREATOR is what the framework calls to rebuild an instance.
 */
package com.dratavia.taotao.english.bean

import android.os.Parcel
import android.os.Parcelable

class Songs() : Parcelable{

    var songId = ""
    var title = "示例电台FM"
    var author = ""
    var audioUrl = ""
    var coverImgUrl = ""
    var lrcUrl = ""
    var level = 0
    var unit = 0
    var duration = 0
    /**
     * Not written to the parcel, so a copy rebuilt through CREATOR always starts with this set to
     * false.
     */
    var isPlaying = false
    var collect = false

    constructor(parcel: Parcel) : this() {
        songId = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        author = parcel.readString() ?: ""
        audioUrl = parcel.readString() ?: ""
        coverImgUrl = parcel.readString() ?: ""
        lrcUrl = parcel.readString() ?: ""
        level = parcel.readInt()
        unit = parcel.readInt()
        duration = parcel.readInt()
        // Stored as an int, 1 for true and 0 for false, to match writeToParcel.
        collect = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(songId)
        parcel?.writeString(title)
        parcel?.writeString(author)
        parcel?.writeString(audioUrl)
        parcel?.writeString(coverImgUrl)
        parcel?.writeString(lrcUrl)
        parcel?.writeInt(level)
        parcel?.writeInt(unit)
        parcel?.writeInt(duration)
        parcel?.writeInt(if (collect) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Songs> {
        override fun createFromParcel(parcel: Parcel): Songs {
            return Songs(parcel)
        }

        override fun newArray(size: Int): Array<Songs?> {
            return arrayOfNulls(size)
        }
    }

}
