package com.dratavia.taotao.english.extensions

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.util.LinkedHashMap
import java.util.Random

private val random = Random()

/**
 * Shared across all activities and keyed by request code; entries leave only when a result
 * arrives.
 */
internal val activityCallbacks = LinkedHashMap<Int, ResultHandler<Intent>>()

internal val permissionCallbacks = LinkedHashMap<Int, ResultHandler<Unit>>()

/**
 * Extension function to add launch with result callback support to [FragmentActivity]
 */
fun <F : FragmentActivity> F.launchActivityForResult(
    intent: Intent,
    bundle: Bundle?,
    pendingTransition: Pair<Int, Int>?,
    callback: ((Intent) -> Unit)
): ResultHandler<Intent> {
    val randomInt = randomFreeRequestCode(activityCallbacks)
    return getOrCreateEmptyFragment(supportFragmentManager).launchForResult(
        randomInt,
        intent,
        bundle,
        pendingTransition,
        callback
    )
}

/**
 * Extension function to add permission requests with a result callback to [FragmentActivity]
 */
fun FragmentActivity.requestPermissionsForResult(
    permission: Array<String>, onRequestDone: () -> Unit
): ResultHandler<Unit> {
    val randomInt = randomFreeRequestCode(permissionCallbacks)
    return getOrCreateEmptyFragment(supportFragmentManager).requestPermissionsWithCallback(
        randomInt, *permission
    ) { onRequestDone() }
}

private fun <M : Map<Int, *>> randomFreeRequestCode(callbacks: M): Int {
    var randomInt: Int
    do {
        // nextInt is exclusive, so codes fall in 0..65534, within the 16 bits fragment request
        // codes allow. The loop retries until a code is not in use.
        randomInt = random.nextInt(0xffff)
    } while (callbacks.keys.contains(randomInt))
    return randomInt
}

private fun getOrCreateEmptyFragment(fragmentManager: FragmentManager): EmptyFragment {
    // Reused by tag, so each activity holds at most one EmptyFragment.
    var fragment = fragmentManager.findFragmentByTag("EmptyFragment") as? EmptyFragment
    if (fragment == null) {
        fragment = EmptyFragment()
        // Committed now so the fragment is attached before it launches anything. AllowingStateLoss
        // lets this run after state is saved. Added without a view, so the screen's own fragments
        // stay.
        fragmentManager.beginTransaction().add(fragment, "EmptyFragment")
            .commitNowAllowingStateLoss()
    }
    return fragment
}
