/*
 * Base class for speech engines. It holds the parent name, the expected answer, and one reused
 * result-parameter wrapper stamped with the parent name.
 */
package com.dratavia.taotao.english.speech

import com.dratavia.taotao.english.utils.JsonWrapper

open class AnswerBase(val parentName: String, answer: String = "") {
    var answer = answer
        private set
    private val params = JsonWrapper().put("from", parentName)
    protected fun resultParams() = params
}
