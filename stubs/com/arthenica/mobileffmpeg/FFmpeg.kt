// Stand-in for mobile-ffmpeg, which the registries here serve only as Android-native libraries that
// cannot run on the JVM: execute hands the same arguments to Debian's ffmpeg program.
package com.arthenica.mobileffmpeg

/**
 * Output is discarded here, where mobile-ffmpeg logs ffmpeg's output to logcat.
 */
object FFmpeg {
    /** Runs ffmpeg until it exits and returns its exit code; -nostdin keeps it from waiting on input. */
    fun execute(arguments: Array<String>): Int =
        ProcessBuilder(listOf("ffmpeg", "-nostdin") + arguments)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
            .waitFor()
}

object Config {
    const val TAG = "mobile-ffmpeg"
    const val RETURN_CODE_SUCCESS = 0
    const val RETURN_CODE_CANCEL = 255
}
