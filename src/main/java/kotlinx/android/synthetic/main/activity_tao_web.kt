// The views of layout activity_tao_web, as the Kotlin Android Extensions plugin exposed them.
package kotlinx.android.synthetic.main.activity_tao_web

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.dratavia.taotao.english.R

val Activity.x5_loading: ProgressBar get() = findViewById(R.id.x5_loading)
val Activity.x5_back: TextView get() = findViewById(R.id.x5_back)
val Activity.x5_title_name: TextView get() = findViewById(R.id.x5_title_name)
val Activity.x5_title_group: Group get() = findViewById(R.id.x5_title_group)
val Activity.x5_title_close: TextView get() = findViewById(R.id.x5_title_close)
