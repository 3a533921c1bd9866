package com.dratavia.taotao.english.speech

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

/** Feeds the device's microphone (AudioRecord under Robolectric): the given PCM, then silence. */
object Microphone {
    /** "apple" said by espeak-ng, 16 kHz mono 16-bit (src/test/resources/speech/apple.wav). */
    val appleWav: ByteArray by lazy { javaClass.getResourceAsStream("/speech/apple.wav")!!.readBytes() }

    /** Each recording (AudioRecord) hears the PCM from its start; Robolectric asks for the source on every read. */
    fun feed(pcm: ByteArray) {
        val sources = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) { object : ShadowAudioRecord.AudioRecordSource {
                var at = 0
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = pcm.getOrElse(at + i) { 0 }
                    at += sizeInBytes
                    return sizeInBytes
                }
            } }
        }
    }

    fun feedApple() = feed(appleWav.copyOfRange(44, appleWav.size))

    /** The length in ms of a recorded wav's audio, as the servers measure it (16 kHz, 16-bit). */
    fun durationMs(wav: File) = (wav.length() - 44) * 1000 / 32000
}
