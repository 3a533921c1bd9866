/*
 * Base for full-screen dialogs that carry a payload of type T. onCreate picks the style,
 * onCreateView inflates the subclass layout, and onActivityCreated copies the activity's system UI
 * flags before calling initView. onDestroyView lets the subclass release resources before the view
 * cache is emptied. Callers set data through setData before showing, and subclasses look up views
 * through findCachedView once the view exists.
 */
package com.dratavia.taotao.english.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dratavia.taotao.english.R
import java.util.HashMap

abstract class BaseDialogFragment<T> : DialogFragment() {

    @JvmField protected var data: T? = null
    private var notFloat = false
    private var viewCache: HashMap<Int, View?>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is created, which is why it
        // runs in onCreate.
        val theme = if (notFloat) R.style.FullDialog_NotFloat else R.style.FullDialog
        setStyle(DialogFragment.STYLE_NORMAL, theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = isCancelableDialog()
        return inflater.inflate(layoutId(), null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Gives the dialog window the same system UI visibility flags as the host activity;
        // initView runs after this, when the layout is already inflated.
        dialog?.window?.decorView?.systemUiVisibility = requireActivity().window.attributes.systemUiVisibility
        initView()
    }

    // Sets DialogFragment's internal show flags directly, then adds the dialog allowing state loss
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    open fun showAllowingStateLoss(manager: FragmentManager?) {
        // If either field name is absent from DialogFragment at runtime, NoSuchFieldException
        // propagates before any transaction starts.
        val mDismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
        mDismissed.isAccessible = true
        mDismissed.setBoolean(this, false)
        val mShownByMe = DialogFragment::class.java.getDeclaredField("mShownByMe")
        mShownByMe.isAccessible = true
        mShownByMe.setBoolean(this, true)

        // With a null manager nothing is added, although both flags are already set; the tag is
        // the subclass's simple name.
        val ft = manager?.beginTransaction()
        ft?.add(this, javaClass.simpleName)
        ft?.commitAllowingStateLoss()
    }

    protected fun getData(): T? {
        return data
    }

    open fun setData(data: T): BaseDialogFragment<T> {
        this.data = data
        return this
    }

    abstract fun layoutId(): Int

    abstract fun initView()

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs before the cache is cleared, so subclasses can still reach cached views while
        // releasing.
        releaseResources()
        clearViewCache()
    }

    abstract fun releaseResources()

    private fun isCancelableDialog(): Boolean {
        return false
    }

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A cached null is looked up again on every call; without a root view nothing is cached
        // and null is returned.
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
