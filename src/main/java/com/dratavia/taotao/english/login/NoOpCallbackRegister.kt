/*
 * Empty no-argument callback, passed last to subscribeWithErrorHandling in the type 5 submit.
 */
package com.dratavia.taotao.english.login

internal object NoOpCallbackRegister : Function0<Unit> {
    override fun invoke() {
    }
}
