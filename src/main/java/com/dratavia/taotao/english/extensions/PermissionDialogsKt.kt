/*
 * Activity helpers for permissions and dialogs. The two request functions check storage, and then
 * microphone and camera, through RxPermissions chains. Each denial shows a confirm dialog that can
 * open the app's settings page, and success runs the cross callback. The host must implement
 * DialogHost: its dialog field blocks a new request while an earlier dialog is still showing, and
 * each subscription is added to its disposables. The other functions hide the keyboard, open
 * settings, read dimensions, detect cameras and show a custom normal dialog.
 */
package com.dratavia.taotao.english.extensions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentActivity
import android.app.Dialog
import io.reactivex.disposables.CompositeDisposable
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.BaseSuperDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * HIDE_NOT_ALWAYS leaves up a keyboard that the user opened explicitly.
 */
fun FragmentActivity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * Runs the storage, microphone and camera checks in that order. A denial at any stage shows its
 * dialog and ends the chain, so cross runs only when all three pass or the user accepts the
 * no-camera case.
 */
fun <A> A.requestMediaPermissions(
    checkCamera: Boolean = true, allowIgnore: Boolean = true, onCancel: (() -> Unit)? = null,
    cross: () -> Unit
) where A : FragmentActivity, A : DialogHost {
    // Only one permission dialog is shown at a time, so a call made while the stored dialog is
    // still visible is ignored.
    if (dialog != null && dialog!!.isShowing) return
    try {
        val temp = RxPermissions(this)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                //不允许,弹出对话框,询问去设置中授权
                if (!it) dialog = showConfirmDialog(
                    getString(R.string.permission_title),
                    getString(R.string.permission_write_content),
                    getString(R.string.permission_confirm),
                    des = getString(R.string.permission_write_des)
                ) { which, _ ->
                    if (which == 1) openAppSettings() else onCancel?.invoke()
                }
                // A false result stops the chain here, so the microphone is never requested after
                // storage is denied.
                return@filter it
            }
            .flatMap {
                return@flatMap RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
            }
            .filter {
                if (!it) {
                    dialog = showConfirmDialog(
                        getString(R.string.permission_title),
                        getString(R.string.permission_mic_content),
                        getString(R.string.permission_confirm),
                        des = getString(R.string.permission_mic_des)
                    ) { which, _ ->
                        if (which == 1) openAppSettings() else onCancel?.invoke()
                    }
                }
                it
            }
            .observeOn(Schedulers.io())
            .flatMap {
                RxPermissions(this).request(Manifest.permission.CAMERA)
                    .map { granted ->
                        when {
                            !granted -> 0//无权限
                            !hasCamera() -> 1//有权限,但没有摄像头设备
                            checkCamera -> {//有权限,检查摄像头是否可用,可能被系统占用
                                val c = try {
                                    // Camera.open returns null when there is no back-facing
                                    // camera, and that still counts as usable.
                                    Camera.open() ?: return@map 2
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    return@map 0//提示无权限
                                }
                                // The camera is released at once so it is free for the caller.
                                c.release()
                                2
                            }
                            else -> 2
                        }
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it) {
                    0 -> {
                        dialog = showConfirmDialog(
                            getString(R.string.permission_title),
                            getString(R.string.permission_camera_content),
                            getString(R.string.permission_confirm),
                            des = getString(R.string.permission_camera_des)
                        ) { which, _ ->
                            if (which == 1) openAppSettings() else onCancel?.invoke()
                        }
                    }
                    1 -> {
                        // With allowIgnore the user must choose Ignore before cross runs, and
                        // cancel only closes the dialog without calling onCancel.
                        if (allowIgnore) dialog =
                            showConfirmDialog("提示", "该设备没有摄像头，是否忽略继续？", "忽略") { which, _ ->
                                if (which == 1) cross()
                            }
                        else cross()
                    }
                    else -> {
                        cross()
                    }
                }
            }
        temp.addToDisposeBag(disposables)
    } catch (e: Throwable) {
    }
}

/**
 * Requests storage only. On denial it shows a dialog whose confirm opens app settings and whose
 * cancel just closes it; otherwise it runs cross.
 */
fun <A> A.requestStoragePermission(
    msg: String = getString(R.string.permission_write_content),
    des: String = getString(R.string.permission_write_des),
    cross: () -> Unit
) where A : FragmentActivity, A : DialogHost {
    if (dialog != null && dialog!!.isShowing) return
    val temp = RxPermissions(this)
        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .subscribe {
            if (!it) {
                dialog = showConfirmDialog(
                    "权限申请",
                    msg,
                    "去设置",
                    des = des
                ) { which, _ ->
                    if (which == 1) openAppSettings()
                }
            } else cross()
        }
    temp.addToDisposeBag(disposables)

}

/**
 * Opens this app's details page in system settings through a package URI built from packageName.
 */
fun FragmentActivity.openAppSettings() {
    val intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    startActivity(intent)

}

/**
 * getDimension is truncated here, not rounded, so 10.7px becomes 10.
 */
fun Context.getDimensionPixelSize(resId: Int) = resources.getDimension(resId).toInt()
/**
 * Counts any camera, front or back.
 */
fun Context.hasCamera() = Camera.getNumberOfCameras() > 0

fun FragmentActivity.showNormalDialog(
    msg: String,
    confirmTitle: String,
    title: String?,
    cancelText: String?,
    onCancel: (() -> Unit)?,
    onConfirm: (() -> Unit)?
) {
    // Every button dismisses the dialog before running its callback, and view!! assumes the
    // fragment view exists when setInitView runs.
    BaseSuperDialog.SuperDialogBuilder(this)
        .setThemeRes(R.layout.dialog_normal)
        .setCancelable(false)
        .setInitView { dialogFragment, builder ->
            if (cancelText == null) dialogFragment.view!!.findViewById<Group>(R.id.dialog_normal_group).hide()
            else {
                dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_cancle).text = cancelText
                dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_cancle).setOnClickListener {
                    builder?.dismiss()
                    if (onCancel != null) {
                        onCancel()
                    }
                }
            }
            dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_confirm).text = confirmTitle
            dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_confirm).setOnClickListener {
                builder?.dismiss()
                if (onConfirm != null) {
                    onConfirm()
                }
            }
            // A null title hides the title view.
            if (title == null) dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_title).hide()
            else dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_title).text = title
            dialogFragment.view!!.findViewById<TextView>(R.id.dialog_normal_msg).text = msg
        }
        .show()
}

/**
 * An activity that shows one permission dialog at a time and owns its subscriptions: BaseActivity
 * and TaoBaseActivity.
 */
interface DialogHost {
    /**
     * Holds the last dialog shown by these helpers. Only isShowing is checked, so a dismissed
     * dialog left here does not block new requests.
     */
    var dialog: Dialog?
    val disposables: CompositeDisposable
}
