/*
 * Shows the selectable list of country dialing codes for the login flow and writes the chosen one
 * back to the host activity. initView reuses the list cached on the host activity when there is
 * one. Otherwise it shows a no-network view, or fetches the codes on an IO thread and builds the
 * RecyclerView on the main thread. A tap on a row goes through applyCountry, which stores the
 * choice on the host, in preferences and in the callback, then pops this fragment off the back
 * stack.
 */
package com.dratavia.taotao.english.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.bean.CountryCodeResult
import com.dratavia.taotao.english.bean.CountryCodeResultItems
import com.dratavia.taotao.english.extensions.getRequestErrorMessage
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import com.dratavia.taotao.english.utils.PrefsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class CountryFragment : BaseFragment<Action2, LoginActivity>() {

    /**
     * This is set either from the host cache or from a successful response. The adapter click
     * lambdas read it by position, so it must stay the same list the adapter shows.
     */
    private var countryItems: List<CountryCodeResultItems>? = null

    /**
     * 创建Presenter
     * CountryFragment无需Presenter，返回null
     */
    override fun createPresenter(): Action2? = null

    override fun loadData() {

    }

    override fun initView() {
        if (hostActivity?.countryCodes == null) {
            // getNetworkAvailability yields several flags, and any true one counts as being
            // online.
            if (!NetworkUtils.getNetworkAvailability(context!!).any { it }) {
                requireView().findViewById<android.widget.TextView>(R.id.logincountry_nonet).show()
            } else {
                AppConfig.api.getCountryCodes()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<CountryCodeResult> { response ->
                            com.orhanobut.logger.Logger.d(AppConfig.gson.toJson(response))
                            // Only code 200 fills the list; any other code leaves the screen empty
                            // without a message, while request errors go to the toast below.
                            if (response.code == 200) {
                                countryItems = response.data.items
                                // Caching the list on the host lets a later visit skip the request
                                // and take the else branch.
                                hostActivity?.countryCodes = countryItems
                                val countryRV = requireView().findViewById<RecyclerView>(R.id.logincountry_rv)
                                
                                countryRV.layoutManager = LinearLayoutManager(context)
                                
                                val adapter = CountryAdapter(context!!, countryItems) { position ->
                                    applyCountry(
                                        countryItems!![position].country,
                                        countryItems!![position].code,
                                        countryItems!![position].preg
                                    )
                                }
                                requireView().findViewById<RecyclerView>(R.id.logincountry_rv).adapter = adapter
                                adapter.selectedPosition = countryItems!!.size
                            }
                        }, Consumer<Throwable> { throwable ->
                            showToast(throwable.getRequestErrorMessage())
                        }).addToDisposeBag(disposables)
                if (countryItems != null) {
                    hostActivity?.countryCodes = countryItems
                }
            }
        } else {
            countryItems = hostActivity?.countryCodes

            requireView().findViewById<RecyclerView>(R.id.logincountry_rv).layoutManager = LinearLayoutManager(context)

            val adapter = CountryAdapter(context!!, countryItems) { position ->
                applyCountry(
                    countryItems!![position].country,
                    countryItems!![position].code,
                    countryItems!![position].preg
                )
            }
            requireView().findViewById<RecyclerView>(R.id.logincountry_rv).adapter = adapter
            adapter.selectedPosition = countryItems!!.size
        }
    }

    private fun applyCountry(countryName:String,countryCode:String,phonePattern:String) {
        hostActivity?.countryName = countryName
        // Only the host copy gets the leading plus; preferences and the callback receive the bare
        // code.
        hostActivity?.countryCode = "+$countryCode"
        hostActivity?.phonePattern = phonePattern

        // The values are stored as one string joined by '&'; e.g. a country A with code 44 and
        // pattern P is saved as "A&44&P".
        PrefsHelper.putString("country", "$countryName&$countryCode&$phonePattern")

        callback?.invoke(JsonWrapper()
                .put("country", countryName)
                .put("countryCode", countryCode))
        // Popping the back stack closes this picker after the choice has been delivered.
        hostActivity?.supportFragmentManager?.popBackStack()
    }

    class CountryAdapter(private val context: Context, private val items: List<CountryCodeResultItems>?, val onItemClick: (Int) -> Unit) :
            RecyclerView.Adapter<CountryAdapter.ViewHolder>() {
        var selectedPosition = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.fragment_country_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each row shows the name and the code prefixed with '+'. pos is captured so that a click
         * passes this row's index to onItemClick.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.countryView.text = items?.get(position)?.country
            holder.codeView.text = "+${items?.get(position)?.code}"
            val pos = position
            holder.itemView.setOnClickListener { _ -> onItemClick(pos) }
        }

        override fun getItemCount(): Int {
            // This expects items to be non-null; the fragment builds the adapter only after
            // countryItems has been assigned.
            return items!!.size
        }

        /**
         * Holds the two text views found once at creation, so binding does not search the layout
         * again.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val countryView: TextView = itemView.findViewById(R.id.login_country_tv)
            val codeView: TextView = itemView.findViewById(R.id.login_code_tv)
        }
    }
}

/** The host activity, as BaseFragment.getHostActivity() gives it. */
private val CountryFragment.hostActivity: LoginActivity? get() = getHostActivity()

/** The callback set by LoginActivity.showFragment, as BaseFragment.getCallback() gives it. */
private val CountryFragment.callback get() = getCallback()
