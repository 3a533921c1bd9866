/*
 * Carries a result, reference text and its ID; only otherInfo may be null.
 */
package com.dratavia.taotao.english.bean

data class VoiceResult(var result: String, var refText: String, var refTextID: Int, var otherInfo: Any?) {

}
