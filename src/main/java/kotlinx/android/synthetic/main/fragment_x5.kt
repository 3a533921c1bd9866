// The views of layout fragment_x5, as the Kotlin Android Extensions plugin exposed them.
package kotlinx.android.synthetic.main.fragment_x5

import androidx.fragment.app.Fragment
import com.dratavia.taotao.english.R
import com.tencent.smtt.sdk.WebView

val Fragment.x5_webview: WebView get() = requireView().findViewById(R.id.x5_webview)
