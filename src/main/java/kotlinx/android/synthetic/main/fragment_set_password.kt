// The views of layout fragment_set_password, as the Kotlin Android Extensions plugin exposed them. The
// screen that imports it, TaoSetPasswordFragment, inflates these ids from fragment_tao_set_password.
package kotlinx.android.synthetic.main.fragment_set_password

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dratavia.taotao.english.R

val Fragment.setpsw_edit: EditText get() = requireView().findViewById(R.id.setpsw_edit)
val Fragment.setpsw_eye: CheckBox get() = requireView().findViewById(R.id.setpsw_eye)
val Fragment.setpsw_jump: TextView get() = requireView().findViewById(R.id.setpsw_jump)
val Fragment.setpsw_btn: TextView get() = requireView().findViewById(R.id.setpsw_btn)
