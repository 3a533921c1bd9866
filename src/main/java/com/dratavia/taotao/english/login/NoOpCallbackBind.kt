/*
 * Empty no-argument callback, passed last to subscribeWithErrorHandling in the type 3 submit.
 */
package com.dratavia.taotao.english.login

internal object NoOpCallbackBind : Function0<Unit> {
    override fun invoke() {
    }
}
