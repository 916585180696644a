// Stand-in for mobile-ffmpeg's return codes (media tool): the codes FFmpeg.execute is compared with.
package com.arthenica.mobileffmpeg

object Config {
    const val RETURN_CODE_SUCCESS = 0
    const val RETURN_CODE_CANCEL = 255
}
