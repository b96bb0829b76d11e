/*
 * Describes one qBittorrent server connection and carries it two ways: as JSON through the Moshi
 * adapter generated for it, and as a Parcel so it can travel as an Intent extra.
 */
package me.fenroro.qb_remote.service

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Server(
    val id: Int = 0,
    val name: String = "",
    val scheme: String = "http",
    val host: String = "",
    val port: String? = null,
    val path: String? = null,
    val trustCertificates: Boolean = false,
    val username: String? = null,
    val password: String? = null
) : Parcelable {
    // The service's name for trustCertificates
    val isSelfSigned get() = trustCertificates

    /**
     * The write order here must match the read order in createFromParcel exactly; changing one
     * side alone shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(scheme)
        dest.writeString(host)
        dest.writeString(port)
        dest.writeString(path)
        dest.writeInt(if (trustCertificates) 1 else 0)
        dest.writeString(username)
        dest.writeString(password)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Server> {
        /**
         * name, scheme and host are read with !!, so a parcel holding null in any of them throws
         * here.
         */
        override fun createFromParcel(source: Parcel) = Server(
            source.readInt(), source.readString()!!, source.readString()!!, source.readString()!!,
            source.readString(), source.readString(), source.readInt() == 1, source.readString(),
            source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<Server>(size)
    }
}
