package com.dratavia.taotao.english.audio

/**
 * 音频处理回调接口
 */
interface AudioCallback {
    /**
     * 开始处理音频
     */
    fun onStart();

    /**
     * 停止处理音频
     * @param onComplete 音频处理完成的回调
     */
    fun onStop(onComplete: () -> Unit);

    /**
     * 数据回调
     */
    fun onAudioData(buffer: ByteArray);
}
