package com.torroren.honyaku.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON keys to these properties. Every parameter has a default, so a missing key
 * leaves 0 or "". Only the A vertex is read-only; B, C and D can be reassigned after parsing.
 */
data class ItemEntity(
    @SerializedName("text") val text: String = "",
    @SerializedName("segmentStart") val segmentStart: Float = 0.0f,
    @SerializedName("segmentEnd") val segmentEnd: Float = 0.0f,
    @SerializedName("confidence") val confidence: Float = 0.0f,
    @SerializedName("vertexAX") val vertexAX: Float = 0.0f,
    @SerializedName("vertexBX") var vertexBX: Float = 0.0f,
    @SerializedName("vertexCX") var vertexCX: Float = 0.0f,
    @SerializedName("vertexDX") var vertexDX: Float = 0.0f,
    @SerializedName("vertexAY") val vertexAY: Float = 0.0f,
    @SerializedName("vertexBY") var vertexBY: Float = 0.0f,
    @SerializedName("vertexCY") var vertexCY: Float = 0.0f,
    @SerializedName("vertexDY") var vertexDY: Float = 0.0f
)
