/*
 * A purchasable plan that crosses Parcel boundaries as one JSON string.
 */
package com.ralvovio.presentation.bean

import android.os.Parcel
import android.os.Parcelable
import com.ralvovio.demo.JsonParser

class Plan : Parcelable {
    var id: String? = null
    var name: String? = null
    var price = 0.0
    var content: Content? = null

    class Content {
        var contentExtra: String? = null; var bandwidth: String? = null; var levelExpire: String? = null
        var level: String? = null; var connector: String? = null; var speedLimited: String? = null
        var reset: String? = null; var resetValue: String? = null; var resetExpire: String? = null
    }

    // Parcelled as its JSON.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(JsonParser.toJson(this))
    override fun describeContents() = 0

    /**
     * Because it is named CREATOR, the companion compiles to the static CREATOR field that Android
     * looks up when it unparcels a Plan.
     */
    companion object CREATOR : Parcelable.Creator<Plan> {
        /**
         * If JsonParser.parse returns null, !! throws a NullPointerException instead of yielding
         * null.
         */
        override fun createFromParcel(source: Parcel) = JsonParser.parse(source.readString(), Plan::class.java)!!
        override fun newArray(size: Int) = arrayOfNulls<Plan>(size)
    }
}
