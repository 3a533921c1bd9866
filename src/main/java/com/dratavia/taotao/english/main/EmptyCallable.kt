/*
 * Callable that does nothing and yields Unit, used to seed Observables.
 */
package com.dratavia.taotao.english.main

import java.util.concurrent.Callable

object EmptyCallable : Callable<Unit> {

    override fun call() {

    }
}
