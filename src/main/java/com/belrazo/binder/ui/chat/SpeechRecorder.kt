/*
 * Records microphone audio as mono 16-bit PCM at 44100 Hz into a WAV file under the app data
 * directory's chat folder, and hands every chunk to a callback as well. startRecording builds an
 * AudioRecord, creates a timestamped file, starts capture and spawns a writer thread. That thread
 * writes a 44-byte header with zero sizes, copies chunks while isRecording holds, then patches the
 * sizes. stopRecording clears the flag and releases the recorder, and on discard it waits for the
 * writer and deletes the file. All state lives in this singleton, so it handles one recording at a
 * time.
 */
package com.belrazo.binder.ui.chat

import app.interactor.AppContext
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.text.TextUtils
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object SpeechRecorder {
    private const val TAG = "MXSpeechRecognizer"

    /**
     * Set by initialize to the platform minimum buffer size; recordToFile also uses it as its read
     * chunk size.
     */
    private var bufferSize: Int = 0
    private var dataCallback: ((ByteArray, Int, Int) -> Unit)? = null
    private var audioRecord: AudioRecord? = null
    private var writerThread: Thread? = null
    /**
     * Volatile because the writer thread polls this flag while stopRecording clears it from
     * another thread.
     */
    @Volatile
    @get:JvmName("isRecording")
    var isRecording: Boolean = false
        private set
    var recordPath: String? = null
        private set

    private fun createRecordFile() {
        // The timestamp has one-second resolution, so two recordings in the same second share a
        // name and the second one overwrites the first file.
        val fileName = "record_" + SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(Date()) + ".wav"
        val file = File(AppContext.getDataDirPath() + File.separator + "chat", fileName)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            try {
                file.createNewFile()
            } catch (e: IOException) {
                Log.e(TAG, "createRecordPath: $e")
            }
        }
        // The path is stored even if createNewFile failed; FileOutputStream in recordToFile opens
        // the file again on its own.
        recordPath = file.absolutePath
    }

    private fun initialize(): Boolean {
        Log.d(TAG, "initialize: ")
        val sampleRateInHz = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        var ready = true
        // A bad buffer size does not stop construction; the AudioRecord state check below still
        // runs, and ready carries the failure out.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Buffer size error: $bufferSize")
            ready = false
        }
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRateInHz,
            channelConfig, audioFormat, bufferSize
        )
        // True only when both the buffer size was valid and the recorder initialized; a recorder
        // that failed to initialize is released and cleared.
        if (audioRecord!!.state == AudioRecord.STATE_INITIALIZED) {
            return ready
        } else {
            audioRecord?.release()
            audioRecord = null
            Log.e(TAG, "Audio Record initialization failed")
            return false
        }
    }

    private fun recordToFile(recorder: AudioRecord) {
        val sampleRateInHz = 44100
        val bitsPerSample = 16
        val channels = 1
        val data = ByteArray(bufferSize)
        var fos: FileOutputStream? = null
        try {
            val wavFile = File(recordPath!!)
            fos = FileOutputStream(wavFile)
            writeWavHeader(fos, sampleRateInHz, channels, bitsPerSample)
            while (isRecording) {
                val read = recorder.read(data, 0, data.size)
                // Negative values are error codes and zero means no data, so only positive counts
                // are forwarded and written.
                if (read > 0) {
                    dataCallback?.invoke(data, 0, read)
                    fos.write(data, 0, read)
                }
            }
            // Reached only when the loop ends without an IOException; otherwise the header keeps
            // its zero sizes.
            updateWavHeader(wavFile)
        } catch (e: IOException) {
            Log.e(TAG, "startRecording: $e")
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                Log.e(TAG, "startRecording: $e")
            }
        }
    }

    private fun updateWavHeader(wavFile: File) {
        val raf = RandomAccessFile(wavFile, "rw")
        val fileSize = wavFile.length().toInt()

        // WAV sizes are little-endian, RandomAccessFile writes big-endian

        // RIFF chunk size
        raf.seek(4)
        // The RIFF size excludes the 8 bytes of "RIFF" and the size field itself. Example: one
        // second of audio gives 44 + 88200 = 88244 bytes, so the RIFF size is 88236.
        raf.writeInt(Integer.reverseBytes(fileSize - 8))

        // data chunk size
        raf.seek(40)
        // The data size field sits at offset 40, and the data follows the 44-byte header; in the
        // same example it is 88200.
        val dataSize = fileSize - 44
        raf.writeInt(Integer.reverseBytes(dataSize))

        raf.close()
    }

    private fun writeWavHeader(out: FileOutputStream, sampleRate: Int, numChannels: Int, bitsPerSample: Int) {
        // For 44100 Hz, one channel and 16 bits, byteRate is 88200 bytes per second and blockAlign
        // is 2 bytes per frame.
        val byteRate = sampleRate * numChannels * bitsPerSample / 8
        val blockAlign = numChannels * bitsPerSample / 8
        val header = ByteBuffer.allocate(44)
        header.order(ByteOrder.LITTLE_ENDIAN)

        // RIFF header
        header.put("RIFF".toByteArray(Charsets.UTF_8))
        // Placeholder that updateWavHeader overwrites once the final length is known.
        header.putInt(0) // chunk size
        header.put("WAVE".toByteArray(Charsets.UTF_8))

        // fmt subchunk
        header.put("fmt ".toByteArray(Charsets.UTF_8))
        header.putInt(16) // subchunk size
        header.putShort(1) // audio format (1: PCM)
        header.putShort(numChannels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bitsPerSample.toShort())

        // data subchunk
        header.put("data".toByteArray(Charsets.UTF_8))
        header.putInt(0) // data size

        out.write(header.array(), 0, 44)
    }

    fun deleteRecord() {
        Log.d(TAG, "deleteRecord: ")
        if (!TextUtils.isEmpty(recordPath)) {
            val f = File(recordPath!!)
            // A missing file is not treated as a failure; a warning is logged only when an
            // existing file cannot be deleted.
            if (f.exists() && !f.delete()) {
                Log.w(TAG, "discardRecord: delete file failed")
            }
        }
        recordPath = null
    }

    fun startRecording(dataCallback: (ByteArray, Int, Int) -> Unit): RecordResult {
        val ret = initialize()
        if (!ret) {
            Log.w(TAG, "startRecording: initialization failed")
            return RecordResult.INIT_FAILED
        }
        // The callback is stored before the writer thread starts, so the thread sees it from its
        // first chunk onward.
        this.dataCallback = dataCallback
        createRecordFile()
        Log.d(TAG, "startRecording: ")
        audioRecord?.let {
            // The flag is set before capture and the thread start, so the writer loop runs at
            // least until stopRecording clears it.
            isRecording = true
            it.startRecording()
            // If the device did not enter the recording state, MIC_IN_USE is returned and no
            // writer thread is started.
            if (it.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                return RecordResult.MIC_IN_USE
            }
            writerThread = Thread { recordToFile(it) }.also { t -> t.start() }
        }
        return RecordResult.SUCCESS
    }

    fun stopRecording(discard: Boolean) {
        Log.d(TAG, "stopRecording: ")
        audioRecord?.let {
            // Clearing the flag before stop and release lets the writer loop end after its current
            // read.
            isRecording = false
            it.stop()
            it.release()
        }
        // The writer thread is joined only when discarding, so a kept file may still be finished
        // after this returns.
        audioRecord = null
        if (discard) {
            // Joining first ensures the writer has closed the file before deleteRecord removes it.
            writerThread?.join()
            deleteRecord()
        }
        writerThread = null
        dataCallback = null
    }
}
