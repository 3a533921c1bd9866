/*
 * Identity predicate that lets only true through the type 3 submit filter.
 */
package com.dratavia.taotao.english.login

import io.reactivex.functions.Predicate

internal object BooleanPassFilterBind : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
