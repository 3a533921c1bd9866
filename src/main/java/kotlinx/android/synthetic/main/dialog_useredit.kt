// The view ids of layout dialog_useredit (UserDialog), as Kotlin Android Extensions made them.
package kotlinx.android.synthetic.main.dialog_useredit

import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dratavia.taotao.english.R

/**
 * Every getter goes through requireView, so it throws IllegalStateException before the fragment's
 * view exists or after it is destroyed, and it searches only that fragment's own view tree.
 */
val Fragment.useredit_close: TextView get() = requireView().findViewById(R.id.useredit_close)
val Fragment.useredit_head: ImageView get() = requireView().findViewById(R.id.useredit_head)
val Fragment.useredit_name: TextView get() = requireView().findViewById(R.id.useredit_name)
val Fragment.useredit_rg: RadioGroup get() = requireView().findViewById(R.id.useredit_rg)
val Fragment.useredit_birth: TextView get() = requireView().findViewById(R.id.useredit_birth)
val Fragment.useredit_save: TextView get() = requireView().findViewById(R.id.useredit_save)
