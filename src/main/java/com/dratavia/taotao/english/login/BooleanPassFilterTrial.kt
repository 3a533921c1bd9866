/*
 * Identity predicate that lets only true through the type 13 filter, before the gift URL fetch.
 */
package com.dratavia.taotao.english.login

import io.reactivex.functions.Predicate

internal object BooleanPassFilterTrial : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
