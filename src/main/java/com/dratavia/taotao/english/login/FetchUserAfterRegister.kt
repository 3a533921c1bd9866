/*
 * Ignores its Boolean input and returns the getUser_v3 request; it is flatMapped after
 * BooleanPassFilterRegister, so it runs only for true.
 */
package com.dratavia.taotao.english.login

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.bean.User

import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object FetchUserAfterRegister: Function<Boolean, ObservableSource<User>> {
    override fun apply(it: Boolean): ObservableSource<User> {
        return AppConfig.api.getUser_v3()
    }
}
