/*
 * Holds one saved host's IP, port and name, with Gson JSON keys.
 */
package ca.jalrira.wifitouchpad.comm

import com.google.gson.annotations.SerializedName

data class NetAddress(
    @SerializedName("ip") val ip: String,
    @SerializedName("port") val port: Int,
    @SerializedName("hostname") val hostname: String
)
