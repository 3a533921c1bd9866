// The views of layout fragment_verify, as the Kotlin Android Extensions plugin exposed them.
package kotlinx.android.synthetic.main.fragment_verify

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dratavia.taotao.english.R
import me.leefeng.libverify.VerificationView

val Fragment.verify_resend1: TextView get() = requireView().findViewById(R.id.verify_resend1)
val Fragment.verify_resend2: TextView get() = requireView().findViewById(R.id.verify_resend2)
/**
 * VerificationView comes from the libverify library; like the TextViews it is found by id on each
 * read, and a view of another class at that id throws ClassCastException.
 */
val Fragment.verify_edit: VerificationView get() = requireView().findViewById(R.id.verify_edit)
val Fragment.verify_errorcode: TextView get() = requireView().findViewById(R.id.verify_errorcode)
val Fragment.verify_phone: TextView get() = requireView().findViewById(R.id.verify_phone)
/**
 * These getters read requireView, so calling them outside the fragment's view lifetime throws
 * IllegalStateException.
 */
val Fragment.login_title: TextView get() = requireView().findViewById(R.id.login_title)
val Fragment.login_title_des: TextView get() = requireView().findViewById(R.id.login_title_des)
val Fragment.login_right_tv: TextView get() = requireView().findViewById(R.id.login_right_tv)
