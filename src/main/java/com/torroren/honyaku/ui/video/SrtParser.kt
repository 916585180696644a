package com.torroren.honyaku.ui.video

import java.io.File

/**
 * The subtitles of one SRT file, in file order.
 */
class Srt(val subtitles: List<Subtitle>)

/**
 * Reads SRT files: blocks of an index line, a "begin --> end" line and one or more text lines,
 * separated by blank lines.
 */
class SrtParser {

    fun parse(file: File): Srt {
        val lines = file.readText(Charsets.UTF_8).removePrefix("\uFEFF").lines().map { it.trimEnd('\r') }
        val subtitles = mutableListOf<Subtitle>()
        var block = mutableListOf<String>()
        for (line in lines + "") {
            if (line.isBlank()) {
                if (block.isNotEmpty()) subtitles.add(parseBlock(block))
                block = mutableListOf()
            } else {
                block.add(line)
            }
        }
        return Srt(subtitles)
    }

    private fun parseBlock(block: List<String>): Subtitle {
        if (block.size < 3) {
            throw IllegalSrtFormatException("Incomplete subtitle block: ${block.joinToString("\\n")}")
        }
        val index = block[0].trim().toLongOrNull()
            ?: throw IllegalSrtFormatException("Invalid subtitle index: ${block[0]}")
        val times = block[1].split("-->")
        if (times.size != 2) {
            throw IllegalSrtFormatException("Invalid time line: ${block[1]}")
        }
        val begin = Timestamp.parse(times[0])
        val end = Timestamp.parse(times[1])
        return Subtitle(index, begin, end, block.drop(2).joinToString("\n"))
    }
}
