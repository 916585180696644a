// Stand-in for mobile-ffmpeg (media tool): hands the command on to the system's ffmpeg on PATH,
// run as `ffmpeg -y -nostdin <args>` with the command split on whitespace; keeps what it printed.
package com.arthenica.mobileffmpeg

import java.io.IOException

object FFmpeg {
    @Volatile
    private var lastCommandOutput = ""

    @JvmStatic
    fun execute(command: String): Int {
        val args = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return try {
            val process = ProcessBuilder(listOf("ffmpeg", "-y", "-nostdin") + args)
                .redirectErrorStream(true)
                .start()
            lastCommandOutput = process.inputStream.bufferedReader().readText()
            process.waitFor()
        } catch (e: IOException) {
            lastCommandOutput = e.toString()
            1
        }
    }

    @JvmStatic
    fun getLastCommandOutput(): String = lastCommandOutput
}
