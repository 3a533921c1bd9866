/*
 * Runs a login flow in which each screen is a fragment added to the login_fragments container and
 * pushed onto the back stack. initView picks the first screen from the "action" intent extra and
 * the saved login type. showFragment later opens a screen, or returns to one, by a name plus a
 * type, which together form the fragment tag. The public vars keep phone, country, WeChat and
 * verify values on the activity, so they outlive any one fragment. handleLoginResult stores the
 * user in AppConfig, sends a synchronous local broadcast, may ask for a name first, and then sets
 * RESULT_OK.
 */
package com.dratavia.taotao.english.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.CountryCodeResultItems
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.openWebForResult
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.net.NetUtil
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import kotlinx.android.synthetic.main.activity_login.*
import java.util.regex.Pattern

class LoginActivity : BaseActivity<Action2>() {

    /**
     * Read once when the activity is built and defaults to true, so reportChannel runs on the
     * first launch; the pref it writes affects later instances, not this field.
     */
    private val shareInstall: Boolean = PrefsHelper.getBoolean("ShareInstall", true)

    var phone: String? = PrefsHelper.getString("phone")
    var wxCode = ""
    var thirdPartyChannel = 0

    var countryCode: String
    var countryName: String
    var phonePattern: String

    var wxToken: Any? = null

    private val backStackName: String? = null


    var countryCodes: List<CountryCodeResultItems>? = null

    var birthday: String? = null
        private set

    var verifyCode: String? = null

    var meetGiftUrl: String? = null
        private set

    private var action = 0

    init {
        // stored as "name&code&pattern"
        val country: String? = PrefsHelper.getString("country")
        // A missing or empty stored value falls back to the mainland China defaults below.
        if (country != null && country.isNotEmpty()) {
            // The stored value needs at least three '&'-separated parts, since indices 0 to 2 are
            // read directly; the code part gets a "+" prefix, so a stored 86 becomes "+86".
            val items = country.split("&")
            countryName = items[0]
            countryCode = "+${items[1]}"
            phonePattern = items[2]
        } else {
            countryName = "中国"
            countryCode = "+86"
            // Accepts an optional "86" or "+86" prefix, then 1, a digit 3 to 9 and nine more
            // digits, so both "13812345678" and "+8613812345678" match.
            phonePattern = "^(\\+?86)?(1[3-9])\\d{9}$"
        }
    }

    override fun createPresenter(): Action2? = null

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun loadData() {}

    override fun initView() {
        // On every back stack change, onInvisible is called on the last fragment in the manager's
        // list; the cast requires every fragment here to be a BaseFragment.
        supportFragmentManager.addOnBackStackChangedListener {
            supportFragmentManager.fragments
                    .takeIf { it.isNotEmpty() }
                    ?.apply { (last() as BaseFragment<*, *>).onInvisible() }
        }

        action = intent.getIntExtra("action", 0)

        val fragment: BaseFragment<*, *>

        when (action) {
            // SettingActivity's "bind WeChat" without the WeChat app: the QR-code bind.
            1 -> fragment = WechatFragment()
            5 -> fragment = LoginVerifyFragment()
            13 -> {
                meetGiftUrl = intent.getStringExtra("meetGiftUrl")
                birthday = intent.getStringExtra("birthday")
                fragment = LoginVerifyFragment()
            }
            else -> {
                // Any other action opens the password screen only when the saved login type is
                // "psw", and the code screen otherwise.
                fragment = if (PrefsHelper.getString("login_type") == "psw") LoginPasswordFragment() else LoginVerifyFragment()
            }
        }

        // The action is passed on to the first fragment as its "type" argument.
        fragment.putArgs("type" to action)


        // The tag is built as simple class name, "_" and action, for example
        // "LoginVerifyFragment_5", which is the same form showFragment looks up.
        supportFragmentManager.beginTransaction()
                .add(R.id.login_fragments, fragment, "${fragment.javaClass.simpleName}_$action")
                .addToBackStack(backStackName)
                .commitAllowingStateLoss()


        // With a single fragment left, the activity closes instead of popping to an empty
        // container.
        login_back.setOnClickListener {
            if (supportFragmentManager.fragments.size == 1) finish()
            else supportFragmentManager.popBackStack()
        }

    }

    fun reportChannel() {
        if (shareInstall) {
            PrefsHelper.putBoolean("ShareInstall", false)
            // The channel is read as an int from the manifest meta-data and stored as its decimal
            // string.
            AppConfig.installChannel = "${packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getInt("BUGLY_APP_CHANNEL")}"
        }
    }

    fun handleLoginResult(user: User?, finish: Boolean, needName: Boolean = false) {
        AppConfig.user = user
        // A null user leaves the nickname as an empty string.
        AppConfig.nickName = AppConfig.user?.eng_name ?: ""
        // Sync delivery means local receivers run before this method goes on.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(Intent("com.dratavia.taotao.english.login"))
        if (needName) {
            val nameIntent = Intent(this, NameActivity::class.java)
            nameIntent.putExtra("hiddenBack", true)
            // NameActivity is opened with its back button hidden; its result writes the "name"
            // extra into the user's eng_name before RESULT_OK is set.
            launchActivityForResult(nameIntent, null, null) { result ->
                AppConfig.user?.let { it.eng_name = result.getStringExtra("name")!! }
                setResult(Activity.RESULT_OK)
                if (finish) finish()
            }.onFinish {
                finish()
            }
        } else {
            setResult(Activity.RESULT_OK)
            if (finish) finish()
        }
    }

    fun matchesPhone(phone: String): Boolean {
        // Pattern.matches needs the whole string to match the current country's pattern, not just
        // a part of it.
        return Pattern.matches(phonePattern, phone)
    }

    fun setTreatyLinks(loginverifyTreaty: TextView) {
        val treaty = SpannableString("《用户协议》")
        // The span covers indices 0 to 6, which is all six characters of the bracketed title.
        treaty.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = resources.getColor(R.color.purple)
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View?) {
                // The link opens only if at least one network check returns true; otherwise a
                // network error toast is shown.
                if (!NetworkUtils.getNetworkAvailability(widget!!.context).any { it })
                    this@LoginActivity.showToast(resources.getString(R.string.net_error))
                else
                    openWebForResult(NetUtil.getUserProtocolUrlWithTime(), isFullScreen = false, canBack = true,
                            isPortrait = !AppConfig.isPad)
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        loginverifyTreaty.append(treaty)
        // The two links are joined by "及" in the same TextView, after any text it already holds.
        loginverifyTreaty.append("及")
        val privacy = SpannableString("《隐私协议》")
        privacy.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = resources.getColor(R.color.purple)
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View?) {
                if (!NetworkUtils.getNetworkAvailability(widget!!.context).any { it })
                    this@LoginActivity.showToast(resources.getString(R.string.net_error))
                else
                    openWebForResult(NetUtil.getPrivacyUrlWithTime(), isFullScreen = false, canBack = true,
                            isPortrait = !AppConfig.isPad)
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        loginverifyTreaty.append(privacy)
        // A transparent highlight hides the tap flash on the links.
        loginverifyTreaty.highlightColor = Color.TRANSPARENT
        // Without LinkMovementMethod, ClickableSpan.onClick would never fire.
        loginverifyTreaty.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onBackPressed() {
        // With one entry left the activity finishes, and the super call still runs afterwards.
        if (supportFragmentManager.backStackEntryCount == 1) finish()
        super.onBackPressed()
    }

    fun showFragment(name: String, type: Int, callback: ((JsonWrapper) -> Unit)? = null) {
        val tag = "${name}_${type}"
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        // A new fragment is built only when no BaseFragment holds this tag; unknown names fall
        // through to LoginPasswordFragment.
        if (fragment == null || fragment !is BaseFragment<*, *>) {
            val next = when (name) {
                "VerifyFragment" -> VerifyFragment()
                "TaoSetPasswordFragment" -> TaoSetPasswordFragment()
                "SetNewPasswordFragment" -> SetNewPasswordFragment()
                "TaoVerifyFragment" -> TaoVerifyFragment()
                "TaoSetNewPasswordFragment" -> TaoSetNewPasswordFragment()
                "TaoCountryFragment" -> TaoCountryFragment()
                "CountryFragment" -> CountryFragment()
                "LoginVerifyFragment" -> LoginVerifyFragment()
                "WechatFragment" -> WechatFragment()
                else -> LoginPasswordFragment()
            }

            next.putArgs("type" to type)
            // The callback is handed to the new fragment, which can pass a JsonWrapper back to the
            // caller.
            next.setCallback(callback)

            supportFragmentManager.beginTransaction()
                    .add(R.id.login_fragments, next, tag)
                    .addToBackStack(backStackName)
                    .commitAllowingStateLoss()
        } else {
            // pop everything stacked above the existing fragment
            val index = supportFragmentManager.fragments.indexOf(fragment)
            // This pops once for each i above the fragment's index, so with 4 entries and index 1
            // there are two pops, leaving the fragment on top; this assumes the fragment list
            // lines up with the back stack entries.
            val popCount = supportFragmentManager.backStackEntryCount
            for (i in 0 until popCount) {
                if (i > index) supportFragmentManager.popBackStack()
            }
        }
    }

    fun goBack() {
        // Pops the top entry; popBackStack is asynchronous, so the change applies after this
        // returns.
        supportFragmentManager.popBackStack()
    }

    fun sendBroadcastData(data: Pair<String, String?>) {
        val broadcast = Intent(AppConfig.actionExperience)
        // Puts a single extra keyed by data.first, whose value may be null, and delivers it
        // synchronously to local receivers.
        broadcast.putExtra(data.first, data.second)
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(broadcast)
    }
}
