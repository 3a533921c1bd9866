/*
 * Identity predicate that lets only true through the type 3 checkPhone filter.
 */
package com.dratavia.taotao.english.login

import io.reactivex.functions.Predicate

internal object BooleanPassFilterCheck : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
