/*
 * Converts the 16-bit PCM payload of a WAV file into an AAC track inside an MPEG-4 container,
 * using Android's MediaCodec encoder and MediaMuxer. findPcmOffsetAndLength finds where the
 * samples start and how many bytes they span. convertWavToM4a then streams that range in chunks
 * into the encoder and drains the encoded frames into the muxer, whose track can only be added
 * once the encoder announces its output format. Encoding or finalisation errors delete the partial
 * file and are rethrown, while a missing input or an empty output is reported and yields null.
 */
package com.lt.ieltspracticetest

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import unnamed.ErrorReporter

object AudioConverterHelper {
    private const val TAG = "AudioConverterHelper"
    /**
     * Each dequeue call blocks for at most 10 ms (10000 microseconds), so one loop pass can wait
     * that long for an input buffer plus that long again for every output poll.
     */
    private const val TIMEOUT_US = 10000L

    /**
     * It is checked at the top of each loop pass, so an overrun is noticed only after that pass's
     * blocking calls return; the resulting exception also deletes the output.
     */
    private const val MAX_CONVERSION_MS = 180_000L  // 3-minute hard timeout
    /**
     * Samples per AAC-LC frame. It is used only to add one frame's length to the last output
     * timestamp when the duration is estimated.
     */
    private const val AAC_FRAME_SAMPLES = 1024L

    /**
     * Scans at most the first 8192 bytes for a chunk tag after the RIFF header, and returns the
     * offset and length of the bytes that follow its 8-byte chunk header. If the file is under 44
     * bytes, fewer than 12 bytes are read, the RIFF tag is absent or no tag is found, it falls
     * back to a fixed 44-byte header with the rest of the file as payload.
     */
    private fun findPcmOffsetAndLength(file: File): Pair<Long, Long> {
        val fileSize = file.length()
        if (fileSize < 44) return Pair(44L, fileSize - 44)

        return file.inputStream().use { input ->
            val header = ByteArray(minOf(fileSize, 8192).toInt())
            val headerRead = input.read(header)
            if (headerRead < 12) return Pair(44L, fileSize - 44)

            // Check RIFF tag
            if (header[0].toInt() != 0x52 || header[1].toInt() != 0x49 ||
                header[2].toInt() != 0x46 || header[3].toInt() != 0x46) {
                return Pair(44L, fileSize - 44)
            }

            // Stopping 8 bytes short keeps every index up to i + 7 inside the bytes actually read,
            // because both the tag and its 4-byte size must be present.
            val limit = headerRead - 8
            // The search starts at byte 12, past the RIFF tag, its 4-byte size and the 4-byte form
            // type.
            for (i in 12 until limit) {
                if (header[i].toInt() == 0x64 && header[i + 1].toInt() == 0x61 &&
                    header[i + 2].toInt() == 0x74 && header[i + 3].toInt() == 0x61) {
                    // Builds the little-endian 32-bit size. Masking each byte with 0xFF prevents
                    // sign extension, so bytes 00 7D 00 00 give 0x7D00 = 32000.
                    val size = (header[i + 4].toLong() and 0xFF) or
                            ((header[i + 5].toLong() and 0xFF) shl 8) or
                            ((header[i + 6].toLong() and 0xFF) shl 16) or
                            ((header[i + 7].toLong() and 0xFF) shl 24)
                    val offset = (i + 8).toLong()
                    // A zero size, or one that runs past the end of the file, is replaced by
                    // everything from offset to the end. For example, offset 44 in a 1,044-byte
                    // file with a declared size of 5,000 gives 1,000.
                    val length = if (size > 0 && offset + size <= fileSize) size else fileSize - offset
                    return Pair(offset, length)
                }
            }
            Pair(44L, fileSize - 44L)
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. It stops early only at
     * end of stream, so a result below bytesToRead means the file ran out.
     */
    private fun readFully(input: FileInputStream, buffer: ByteArray, bytesToRead: Int): Int {
        var total = 0
        while (total < bytesToRead) {
            val n = input.read(buffer, total, bytesToRead - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    /**
     * Returns a map of outputPath, durationMs and size. The channels value also fixes the PCM
     * frame width at channels × 2 bytes, so the payload is taken as 16-bit samples matching
     * sampleRate and channels; the WAV header's own format fields are never read.
     */
    fun convertWavToM4a(
        inputPath: String,
        outputPath: String,
        bitrate: Int = 48000,
        sampleRate: Int = 16000,
        channels: Int = 1
    ): Map<String, Any>? {
        val inputFile = File(inputPath)
        if (!inputFile.exists() || inputFile.length() <= 44) {
            ErrorReporter.report("Input WAV file does not exist or is too small: $inputPath")
            return null
        }

        val outputFile = File(outputPath)
        outputFile.parentFile?.mkdirs()
        // Any existing file is removed first, so the final existence and size check reflects only
        // this run.
        if (outputFile.exists()) outputFile.delete()

        val (pcmOffset, totalPcmBytes) = findPcmOffsetAndLength(inputFile)
        Log.d(TAG, "Starting WAV -> M4A conversion: $inputPath ($totalPcmBytes PCM bytes, offset=$pcmOffset) -> $outputPath " +
                "(bitrate=$bitrate, sampleRate=$sampleRate, channels=$channels)")

        // The 16384-byte maximum input size is larger than the 2048-byte chunks queued below.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels)
            setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
        }

        // These are declared outside try so that finally, and the muxer teardown after it, can
        // release whatever was created before a failure. presentationTimeUs keeps the largest
        // output timestamp seen, which is used for the duration.
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var inputStream: FileInputStream? = null
        var muxerStarted = false
        var trackIndex = -1
        var presentationTimeUs = 0L
        var operationalError: Throwable? = null

        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            inputStream = inputFile.inputStream()

            // Skip to PCM data start position
            if (pcmOffset > 0) {
                // Moving the channel's position also moves the stream's read position, because a
                // FileInputStream shares its position with its channel.
                inputStream.channel.position(pcmOffset)
            }

            val bufferInfo = MediaCodec.BufferInfo()
            val chunkSize = 2048
            val chunkData = ByteArray(chunkSize)

            var isInputDone = false
            var isOutputDone = false
            val startTimeMs = System.currentTimeMillis()

            // PCM read tracking — critical for detecting incomplete data
            var totalPcmBytesRead = 0L
            var totalSamplesEncoded = 0L
            var encodedAacFrameCount = 0L

            while (!isOutputDone) {
                if (System.currentTimeMillis() - startTimeMs > MAX_CONVERSION_MS) {
                    throw IOException("Audio conversion timed out after ${MAX_CONVERSION_MS / 1000}s")
                }

                // Input to encoder
                if (!isInputDone) {
                    val inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputBufferIndex)
                            ?: throw IOException("Encoder input buffer #$inputBufferIndex is null")
                        inputBuffer.clear()

                        // When the header gave a positive length, reads are capped at what
                        // remains, so bytes after the payload are not encoded. Otherwise 2048-byte
                        // chunks are read until end of file.
                        val bytesToRead = if (totalPcmBytes > 0) {
                            val remaining = totalPcmBytes - totalPcmBytesRead
                            if (remaining <= 0) 0 else minOf(chunkSize.toLong(), remaining).toInt()
                        } else {
                            chunkSize
                        }

                        var bytesRead = 0
                        if (bytesToRead > 0) {
                            bytesRead = readFully(inputStream, chunkData, bytesToRead)
                        }

                        // Ensure we only feed complete frames of 16-bit samples (2 bytes per channel)
                        val frameBytes = (channels * 2)
                        // Drops a trailing partial frame, which can only happen at the end of the
                        // payload. For example, mono audio (2-byte frames) with 2047 bytes read
                        // feeds 2046, and the odd byte is not fed.
                        val readableBytes = (bytesRead - (bytesRead % frameBytes))

                        // The timestamp comes from the frames queued so far, so 16,000 frames at
                        // 16 kHz gives 1,000,000 µs. totalSamplesEncoded counts frames, not
                        // individual per-channel samples.
                        val pts = (totalSamplesEncoded * 1_000_000L / sampleRate)

                        // Zero readable bytes means the byte budget is used up or the file has
                        // ended. The empty end-of-stream buffer is what later makes the encoder
                        // flag its final output.
                        if (readableBytes > 0) {
                            // We have audio data to feed
                            inputBuffer.put(chunkData, 0, readableBytes)
                            codec.queueInputBuffer(inputBufferIndex, 0, readableBytes, pts, 0)
                            totalPcmBytesRead += readableBytes
                            totalSamplesEncoded += readableBytes / frameBytes
                        } else {
                            // PCM file is finished. Signal End of Stream via an empty buffer
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            Log.d(TAG, "PCM input EOF reached after $totalPcmBytesRead bytes ($totalSamplesEncoded samples). Waiting for encoder EOS...")
                            isInputDone = true
                        }
                    }
                }

                // Get encoded output from codec and write to muxer
                var isOutputAvailable = true
                // Drains every output that is ready before feeding more input. The inner loop ends
                // on try-again-later or on the end-of-stream output.
                while (isOutputAvailable) {
                    val outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    when {
                        // The muxer needs the encoder's real output format before addTrack, so the
                        // track is added and the muxer started here, and only once.
                        outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            if (!muxerStarted) {
                                val newFormat = codec.outputFormat
                                trackIndex = muxer.addTrack(newFormat)
                                muxer.start()
                                muxerStarted = true
                                Log.d(TAG, "MediaMuxer started with trackIndex=$trackIndex, format: $newFormat")
                            }
                        }
                        outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            isOutputAvailable = false
                        }
                        outputBufferIndex >= 0 -> {
                            val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
                            // Codec-config buffers carry setup data that is already in the format
                            // given to addTrack. Zeroing their size keeps them out of the sample
                            // stream while the buffer is still released below.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                bufferInfo.size = 0
                            }

                            if (bufferInfo.size > 0) {
                                if (!muxerStarted) {
                                    throw IOException("Encoder produced audio data before the output format was announced")
                                }
                                if (outputBuffer == null) {
                                    throw IOException("Encoder output buffer #$outputBufferIndex is null")
                                }
                                // Position and limit restrict the write to the bytes the encoder
                                // reported for this frame.
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo)
                                encodedAacFrameCount++
                                if (bufferInfo.presentationTimeUs > presentationTimeUs) {
                                    presentationTimeUs = bufferInfo.presentationTimeUs
                                }
                            }

                            // Every dequeued buffer is released, including config and empty ones,
                            // so the encoder keeps output buffers available.
                            codec.releaseOutputBuffer(outputBufferIndex, false)
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                Log.d(TAG, "Encoder output EOS flag detected. Conversion loop complete.")
                                isOutputDone = true
                                isOutputAvailable = false
                            }
                        }
                    }
                }
            }

            // Verify completeness: PCM fed vs encoder accepted
            val expectedBytes = if (totalPcmBytes > 0) (totalPcmBytes - (totalPcmBytes % (channels * 2))) else totalPcmBytesRead
            if (totalPcmBytesRead < expectedBytes) {
                throw IOException(
                    "Only $totalPcmBytesRead of $expectedBytes PCM bytes were fed to the encoder"
                )
            }
            if (encodedAacFrameCount == 0L) {
                throw IOException("Encoder produced no audio samples")
            }

            Log.d(TAG, "Encoding finished in ${System.currentTimeMillis() - startTimeMs}ms: " +
                    "read $totalPcmBytesRead PCM bytes -> $encodedAacFrameCount AAC frames")

        } catch (t: Throwable) {
            // Catching Throwable defers the error so the stream and encoder are always closed, and
            // the muxer is stopped and released, before anything is rethrown.
            operationalError = t
        } finally {
            // Each cleanup failure is swallowed, so one failed close does not skip the next
            // release.
            try { inputStream?.close() } catch (e: Exception) {}
            try { codec?.stop() } catch (e: Exception) {}
            try { codec?.release() } catch (e: Exception) {}
        }

        var muxerStopError: Throwable? = null
        // stop is attempted only after a successful start, because stopping is what finalises the
        // container. A stop failure is kept and rethrown after release, since the file is then
        // unusable.
        muxer?.let { currentMuxer ->
            if (muxerStarted) {
                try {
                    currentMuxer.stop()
                } catch (e: Exception) {
                    muxerStopError = e
                    Log.e(TAG, "FATAL: MediaMuxer failed to stop: ${e.message}", e)
                }
            }
            try { currentMuxer.release() } catch (e: Exception) {}
        }

        // An encoding error takes precedence over a muxer stop error; in both cases the partial
        // file is deleted first.
        if (operationalError != null) {
            outputFile.delete()
            throw operationalError
        }
        if (muxerStopError != null) {
            outputFile.delete()
            throw IOException("MediaMuxer failed to finalize MP4 container: ${muxerStopError?.message}", muxerStopError)
        }
        Log.d(TAG, "MediaMuxer stopped successfully. moov atom written.")

        if (!outputFile.exists() || outputFile.length() == 0L) {
            ErrorReporter.report("Output M4A file was not generated or is empty: $outputPath")
            return null
        }

        // At 16 kHz, one frame lasts 1024 × 1,000,000 / 16000 = 64,000 µs. A last timestamp of
        // 2,936,000 µs then gives (2,936,000 + 64,000) / 1000 = 3,000 ms, with integer division
        // truncating.
        val aacFrameDurationUs = AAC_FRAME_SAMPLES * 1_000_000L / sampleRate
        val finalDurationMs = (presentationTimeUs + aacFrameDurationUs) / 1_000

        return mapOf(
            "outputPath" to outputPath,
            "durationMs" to finalDurationMs,
            "size" to outputFile.length()
        )
    }
}
