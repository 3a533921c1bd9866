/*
 * Empty no-argument callback, passed last to subscribeWithErrorHandling in the type 3 code
 * request.
 */
package com.dratavia.taotao.english.login

internal object NoOpCallbackCheck : Function0<Unit> {
    override fun invoke() {
    }
}
