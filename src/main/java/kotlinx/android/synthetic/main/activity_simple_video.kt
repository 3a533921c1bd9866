// Stand-in for the Kotlin Android Extensions synthetic views of layout activity_simple_video: one property per
// view id the code uses.
package kotlinx.android.synthetic.main.activity_simple_video

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.dratavia.taotao.english.R

/**
 * Each read repeats the findViewById search, so these work only after setContentView has installed
 * a layout that holds these ids.
 */
val Activity.video_content: FrameLayout get() = findViewById(R.id.video_content)
val Activity.video_loading: ProgressBar get() = findViewById(R.id.video_loading)
val Activity.video_top: LinearLayout get() = findViewById(R.id.video_top)
val Activity.video_back: TextView get() = findViewById(R.id.video_back)
val Activity.video_bottom: LinearLayout get() = findViewById(R.id.video_bottom)
val Activity.video_play: TextView get() = findViewById(R.id.video_play)
val Activity.video_time: TextView get() = findViewById(R.id.video_time)
/**
 * A lookup that finds nothing throws NullPointerException instead of yielding null, since the
 * non-null property type is checked against findViewById's platform-typed result.
 */
val Activity.video_seekBar: SeekBar get() = findViewById(R.id.video_seekBar)
val Activity.video_time_all: TextView get() = findViewById(R.id.video_time_all)
val Activity.video_zimu: TextView get() = findViewById(R.id.video_zimu)
