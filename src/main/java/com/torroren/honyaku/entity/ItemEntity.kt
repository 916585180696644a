package com.torroren.honyaku.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the lowercase JSON keys to these capitalised properties. Every parameter has a
 * default, so a missing key leaves 0 or "". Only the A vertex is read-only; B, C and D can be
 * reassigned after parsing.
 */
data class ItemEntity(
    @SerializedName("text") val text: String = "",
    @SerializedName("segmentStart") val segmentStart: Float = 0.0f,
    @SerializedName("segmentEnd") val segmentEnd: Float = 0.0f,
    @SerializedName("confidence") val confidence: Float = 0.0f,
    @SerializedName("vertexAX") val VertexAX: Float = 0.0f,
    @SerializedName("vertexBX") var VertexBX: Float = 0.0f,
    @SerializedName("vertexCX") var VertexCX: Float = 0.0f,
    @SerializedName("vertexDX") var VertexDX: Float = 0.0f,
    @SerializedName("vertexAY") val VertexAY: Float = 0.0f,
    @SerializedName("vertexBY") var VertexBY: Float = 0.0f,
    @SerializedName("vertexCY") var VertexCY: Float = 0.0f,
    @SerializedName("vertexDY") var VertexDY: Float = 0.0f
)
