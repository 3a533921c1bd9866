/*
 * Empty no-argument callback, passed last to subscribeWithErrorHandling in the type 0 code
 * request.
 */
package com.dratavia.taotao.english.login

internal object NoOpCallbackLoginCode : Function0<Unit> {
    override fun invoke() {
    }
}
