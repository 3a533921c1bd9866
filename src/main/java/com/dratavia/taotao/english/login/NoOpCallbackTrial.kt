/*
 * Empty no-argument callback, passed last to subscribeWithErrorHandling in the type 13 submit.
 */
package com.dratavia.taotao.english.login

internal object NoOpCallbackTrial : Function0<Unit> {
    override fun invoke() {
    }
}
