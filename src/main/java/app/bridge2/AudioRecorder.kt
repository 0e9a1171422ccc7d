package app.bridge2

import android.media.MediaRecorder
import android.util.Base64
import java.io.File
import java.io.IOException

/** Records the microphone to a temporary file in the cache (AAC in MPEG-4) and hands it back as Base64. */
class AudioRecorder {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /** True once recording runs; false when the recorder cannot start. */
    @Synchronized
    fun start(): Boolean {
        clear()
        return try {
            val output = File.createTempFile("voice", ".m4a")
            file = output
            @Suppress("DEPRECATION")
            val mediaRecorder = MediaRecorder()
            recorder = mediaRecorder
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(output.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            true
        } catch (e: IOException) {
            clear()
            false
        } catch (e: IllegalStateException) {
            clear()
            false
        }
    }

    /** Stops and gives the recording as Base64; throws when nothing was recorded. */
    @Synchronized
    fun stopAndGetBase64(): String {
        val mediaRecorder = recorder ?: throw IllegalStateException("not recording")
        val output = file!!
        try {
            mediaRecorder.stop()
            return Base64.encodeToString(output.readBytes(), Base64.NO_WRAP)
        } finally {
            clear()
        }
    }

    /** Drops the recorder and its file. */
    @Synchronized
    fun clear() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        file?.delete()
        file = null
    }
}
