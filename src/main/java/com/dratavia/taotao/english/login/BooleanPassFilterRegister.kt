/*
 * Identity predicate that lets only true through the type 5 submit filter.
 */
package com.dratavia.taotao.english.login

import io.reactivex.functions.Predicate

internal object BooleanPassFilterRegister : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
