/*
 * Routes activity results and permission results back to callers through a headless fragment. A
 * caller registers a ResultHandler under a request code in the shared activityCallbacks or
 * permissionCallbacks map, then starts the activity or asks for the permissions. The fragment's
 * result overrides remove the handler by that code and hand it the outcome, so each handler is
 * used at most once.
 */
package com.dratavia.taotao.english.extensions

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

class EmptyFragment : Fragment() {

    /**
     * Starts [intent] for a result and routes the result to the returned [ResultHandler]
     */
    fun launchForResult(
        requestCode: Int,
        intent: Intent,
        bundle: Bundle?,
        pendingTransition: Pair<Int, Int>?,
        callback: ((Intent) -> Unit)
    ): ResultHandler<Intent> {
        val resultHandler = ResultHandler(callback)
        // The handler is stored before the launch so that onActivityResult can find it by this
        // code.
        activityCallbacks[requestCode] = resultHandler
        startActivityForResult(intent, requestCode, bundle)
        // The transition is applied only when a pair is given and the fragment is attached to an
        // activity.
        pendingTransition?.let { activity?.overridePendingTransition(it.first, it.second) }
        return resultHandler
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Removing the handler consumes it; a code with no stored handler is ignored.
        activityCallbacks.remove(requestCode)?.apply {
            notifyStart()
            // RESULT_OK goes to successCallback and RESULT_CANCELED to notifyFinish; any other
            // code, such as RESULT_FIRST_USER, goes to notifySuccess. A null data is replaced by
            // an empty Intent.
            when (resultCode) {
                RESULT_OK -> successCallback.invoke(data ?: Intent())
                RESULT_CANCELED -> notifyFinish()
                else -> notifySuccess(data ?: Intent())
            }
        }
    }

    fun requestPermissionsWithCallback(
        requestCode: Int,
        vararg permissions: String,
        onRequestDone: (Unit) -> Unit
    ): ResultHandler<Unit> {
        val resultHandler = ResultHandler(onRequestDone)
        // Runtime permissions exist only above API 22. On older devices, or when everything is
        // already granted, the callback runs synchronously before the handler is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !hasAllPermissions(*permissions)) {
            permissionCallbacks[requestCode] = resultHandler
            requestPermissions(permissions, requestCode)
        } else {
            resultHandler.successCallback.invoke(Unit)
        }
        return resultHandler
    }

    /**
     * An empty permission list makes all() true, so it counts as granted.
     */
    private fun hasAllPermissions(vararg permissions: String) = permissions.all {
        ActivityCompat.checkSelfPermission(
            requireActivity(),
            it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks.remove(requestCode)?.apply {
            // Android delivers empty arrays when the request is interrupted. The handler has
            // already been removed, so no callback fires.
            if (permissions.isEmpty() && grantResults.isEmpty()) return
            val permissionsToRequest = arrayListOf<String>()
            // For [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED], only RECORD_AUDIO is collected
            // and passed to notifyDenied.
            grantResults.forEachIndexed { i, grantResult ->
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permissions[i])
                }
            }
            if (permissionsToRequest.isEmpty()) {
                successCallback.invoke(Unit)
            } else {
                notifyDenied(permissionsToRequest)
            }
        }
    }
}
