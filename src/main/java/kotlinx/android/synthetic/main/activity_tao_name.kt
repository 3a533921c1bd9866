// The view ids of layout activity_tao_name (TaoNameActivity), as Kotlin Android Extensions made them.
package kotlinx.android.synthetic.main.activity_tao_name

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.view.NameBar
import com.google.android.material.appbar.AppBarLayout

/**
 * These are extension getters on any Activity, not one screen, so they compile wherever this
 * package is imported; the lookup only succeeds in an activity whose content view holds the id.
 */
val Activity.appbar: AppBarLayout get() = findViewById(R.id.appbar)
val Activity.name_back: ImageView get() = findViewById(R.id.name_back)
val Activity.name_rg: RadioGroup get() = findViewById(R.id.name_rg)
val Activity.name_et: EditText get() = findViewById(R.id.name_et)
val Activity.name_et_confirm: TextView get() = findViewById(R.id.name_et_confirm)
val Activity.name_rv: RecyclerView get() = findViewById(R.id.name_rv)
/**
 * findViewById runs on every access with no caching; a missing id throws NullPointerException and
 * a view of another type throws ClassCastException.
 */
val Activity.name_bar: NameBar get() = findViewById(R.id.name_bar)
val Activity.name_voice_rl: RelativeLayout get() = findViewById(R.id.name_voice_rl)
val Activity.name_voice: TextView get() = findViewById(R.id.name_voice)
val Activity.name_voice_confirm: TextView get() = findViewById(R.id.name_voice_confirm)
