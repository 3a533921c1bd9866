/*
 * Hosts a full-screen dialog whose layout, setup, cancel behaviour and background work all come
 * from a SuperDialogBuilder, which creates exactly one BaseSuperDialog and links itself to it in
 * its init block. Showing adds the fragment while allowing state loss. Once the activity exists,
 * the dialog runs the builder's init callback and subscribes to its Observable on the io
 * scheduler. The first emitted item or the error is stored and closes the dialog. On destroy, the
 * subscription is disposed and the dismiss and error listeners are called with the stored result
 * and error.
 */
package com.dratavia.taotao.english

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BaseSuperDialog : DialogFragment() {
    private var builder: SuperDialogBuilder? = null
    private var result: Any? = null
    private var error: Throwable? = null
    private var disposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With isNotFloat() true the dialog gets FullDialog_NotFloat, otherwise FullDialog. A
        // missing builder also falls back to FullDialog.
        setStyle(0, if (builder?.isNotFloat() == true) R.style.FullDialog_NotFloat else R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the builder is null, the comparison with true is false, so the dialog becomes
        // non-cancelable.
        isCancelable = builder?.isCancelable() == true
        // Requires a builder, which SuperDialogBuilder's init always sets. The theme resource is
        // inflated as the whole content layout with no parent.
        return inflater.inflate(builder!!.getThemeRes(), null)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Sets DialogFragment's private mDismissed and mShownByMe flags by reflection before
        // adding the fragment itself. commitAllowingStateLoss keeps show from throwing after the
        // activity has saved its state.
        val mDismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
        mDismissed.isAccessible = true
        mDismissed.setBoolean(this, false)
        val mShownByMe = DialogFragment::class.java.getDeclaredField("mShownByMe")
        mShownByMe.isAccessible = true
        mShownByMe.setBoolean(this, true)
        manager?.beginTransaction()?.apply {
            add(this@BaseSuperDialog, tag)
            commitAllowingStateLoss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.decorView?.apply {
            // Copies the host activity's systemUiVisibility flags onto the dialog's decor view, so
            // an immersive activity stays immersive while the dialog is open.
            systemUiVisibility = requireActivity().window.attributes.systemUiVisibility
        }
        builder?.apply {
            getInitView()?.invoke(this@BaseSuperDialog, this)
            // The source runs on the io scheduler and is observed on the main thread. The first
            // item or the error ends the dialog. The Disposable is kept so onDestroy can stop work
            // that is still running.
            getSource()?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer<Any?> {
                    result = it
                    dismissAllowingStateLoss()
                }, Consumer<Throwable> {
                    fun handleError(error: Throwable) {
                        error.printStackTrace()
                        // The error is stored for the error listener. On success result is set
                        // instead, so one of the two is normally null.
                        this@BaseSuperDialog.error = error
                        this@BaseSuperDialog.dismissAllowingStateLoss()
                    }
                    handleError(it)
                })?.let { disposable = it }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        builder?.getActivityResultListener()?.invoke(requestCode, resultCode, data, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        // The listeners run 100 ms later on the main thread's Handler. The dismiss listener runs
        // first, then the error listener receives (result, error).
        Handler().postDelayed({
            builder?.apply {
                getDismissListener()?.invoke()
                getErrorListener()?.invoke(result, error)
            }
        }, 100)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class SuperDialogBuilder(private val activity: FragmentActivity) {
        private var themeRes: Int = 0
        private var initView: ((DialogFragment, SuperDialogBuilder) -> Unit)? = null
        private var dismissListener: (() -> Unit)? = null
        private var cancelable = true
        private var activityResultListener: ((Int, Int, Intent?, DialogFragment) -> Unit)? = null
        private var source: Observable<*>? = null
        private var notFloat = false
        private var errorListener: ((Any?, Throwable?) -> Unit)? = null
        /**
         * One dialog per builder, so calling show twice adds the same fragment again. The tag is
         * themeRes as text.
         */
        private val dialog = BaseSuperDialog()
        fun getThemeRes(): Int = themeRes
        fun getInitView() = initView
        fun getDismissListener() = dismissListener
        fun isCancelable() = cancelable
        fun getActivityResultListener() = activityResultListener
        fun getSource() = source
        fun isNotFloat() = notFloat
        fun getErrorListener() = errorListener
        fun getDialog() = dialog
        init {
            dialog.builder = this
        }

        /**
         * The source and error listener are set together because the listener reports the source's
         * outcome as (result, error).
         */
        fun setSourceAndErrorListener(source: Observable<*>?, errorListener: ((Any?, Throwable?) -> Unit)?): SuperDialogBuilder {
            this.source = source
            this.errorListener = errorListener
            return this
        }

        fun setCancelable(cancelable: Boolean): SuperDialogBuilder {
            this.cancelable = cancelable
            return this
        }

        fun setThemeRes(themeRes: Int): SuperDialogBuilder {
            this.themeRes = themeRes
            return this
        }

        fun setInitView(initView: (DialogFragment, SuperDialogBuilder) -> Unit): SuperDialogBuilder {
            this.initView = initView
            return this
        }

        fun show(): SuperDialogBuilder {
            dialog.show(activity.supportFragmentManager, "$themeRes")
            return this
        }

        fun setDismissListener(dismissListener: () -> Unit): SuperDialogBuilder {
            this.dismissListener = dismissListener
            return this
        }

        /**
         * Replaces the dismiss listener with the argument, so calling dismiss() with no argument
         * clears any listener set earlier.
         */
        fun dismiss(dismissListener: (() -> Unit)? = null) {
            this.dismissListener = dismissListener
            dialog.dismissAllowingStateLoss()
        }
    }

}
