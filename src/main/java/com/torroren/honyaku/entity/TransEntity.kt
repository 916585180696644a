/*
 * Gson fills base and trans from the capitalized Base and Trans keys.
 */
package com.torroren.honyaku.entity

import com.google.gson.annotations.SerializedName

data class TransEntity(
    @SerializedName("Base") var base: String = "",
    @SerializedName("Trans") var trans: String = ""
)
