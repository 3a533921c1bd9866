// The views of layout activity_login, as the Kotlin Android Extensions plugin exposed them.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.TextView
import com.dratavia.taotao.english.R

val Activity.login_back: TextView get() = findViewById(R.id.login_back)
