/*
 * Holds an optional MediaPlayer for one shared instance; releasePlayer stops, resets and releases
 * it, then clears the reference.
 */
package com.dratavia.taotao.english.audio

import android.media.MediaPlayer

class AudioManager {
  private var mediaPlayer: MediaPlayer? = null

  companion object {

    val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      AudioManager()
    }
  }

 fun releasePlayer(){
   mediaPlayer?.stop()
   mediaPlayer?.reset()
   mediaPlayer?.release()
   mediaPlayer=null
 }



}
