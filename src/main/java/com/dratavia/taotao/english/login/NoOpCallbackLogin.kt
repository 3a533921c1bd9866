/*
 * Empty no-argument callback, passed last to subscribeWithErrorHandling in the type 0 submit.
 */
package com.dratavia.taotao.english.login

internal object NoOpCallbackLogin : Function0<Unit> {
    override fun invoke() {
    }
}
