/*
 * Holds one Action together with an ActionEngine; both fields can be reassigned.
 */
package com.dratavia.taotao.english.bean

import com.dratavia.taotao.english.bean.pojo.Action
import com.dratavia.taotao.english.engine.ActionEngine

data class AE(
        var action: Action,
        var actionEngine: ActionEngine)
