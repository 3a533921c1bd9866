/*
 * Lets the user pick a country during login and hands the choice back to the host LoginActivity.
 * loadData fills a RecyclerView from the country list the activity already holds. If the activity
 * has none, it fetches the list from the country-code API and stores it back on the activity so
 * later visits reuse it. Tapping a row sends its index through the adapter's goto lambda to
 * applyCountry. applyCountry records the choice on the activity, in preferences and through the
 * fragment callback, then pops this fragment off the back stack.
 */
package com.dratavia.taotao.english.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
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
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TaoCountryFragment : BaseFragment<Action2, LoginActivity>() {
    /**
     * The list the click lambdas index into, so it must hold the same items the adapter was built
     * with.
     */
    private var countryItems: List<CountryCodeResultItems>? = null
    override fun createPresenter(): Action2? {
        return null
    }

    override fun loadData() {
        val countries = getHostActivity()?.countryCodes
        if (countries == null) {
            // No cached list in the activity: fetch it, unless no network check succeeds
            if (NetworkUtils.getNetworkAvailability(context!!)
                    .none { it }) {
                requireView().findViewById<TextView>(R.id.logincountry_nonet).show()
            } else {
                // The request runs on the io scheduler and delivers on the main thread, so the
                // view lookups inside the success lambda touch the UI on the main thread. Its
                // subscription joins the fragment's disposables.
                AppConfig.api.getCountryCodes().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response: CountryCodeResult ->
                    Logger.d(AppConfig.gson.toJson(response))
                    // Any other response code leaves the RecyclerView without an adapter and shows
                    // no message; only thrown errors reach the toast below.
                    if (response.code == 200) {
                        countryItems = response.data.items
                        // Caching the fetched list on the activity lets a later visit take the
                        // else branch and skip the request.
                        getHostActivity()?.countryCodes = countryItems
                        requireView().findViewById<RecyclerView>(R.id.logincountry_rv).layoutManager =
                            LinearLayoutManager(context)
                        val adapter = CountryAdapter(context!!, countryItems) {
                            applyCountry(
                                countryItems!![it].country,
                                countryItems!![it].code,
                                countryItems!![it].preg
                            )
                        }
                        requireView().findViewById<RecyclerView>(R.id.logincountry_rv).adapter = adapter
                        adapter.setItemCount(countryItems!!.size)
                    }
                }) { t ->
                    showToast(t.getRequestErrorMessage())
                }.addToDisposeBag(disposables)
                countryItems?.let { getHostActivity()?.countryCodes = it }
            }
        } else {
            // The cached list is reused here, so coming back to this screen does not call the API
            // again.
            countryItems = getHostActivity()?.countryCodes
            val adapterCountries: List<CountryCodeResultItems>? = countryItems
            requireView().findViewById<RecyclerView>(R.id.logincountry_rv).layoutManager =
                LinearLayoutManager(context)
            val adapter = CountryAdapter(context!!, adapterCountries) {
                applyCountry(
                    countryItems!![it].country,
                    countryItems!![it].code,
                    countryItems!![it].preg
                )
            }
            requireView().findViewById<RecyclerView>(R.id.logincountry_rv).adapter = adapter
            adapter.setItemCount(countryItems!!.size)
        }
    }

    override fun initView() {
    }

    /**
     * Example: code "44" is stored on the activity as "+44", while the callback receives plain
     * "44". The preference value joins country, code and format with '&', so a reader of that
     * preference must split on '&', which only works if none of the three values contains '&'.
     */
    private fun applyCountry(country: String, code: String, format: String) {
        getHostActivity()?.countryName = country
        getHostActivity()?.countryCode = "+$code"
        getHostActivity()?.phonePattern = format
        PrefsHelper.putString("country", "$country&$code&$format")
        getCallback()?.invoke(JsonWrapper().put("country", country).put("countryCode", code))
        // Popping the back stack returns the user to the screen that opened this picker once the
        // choice is saved.
        getHostActivity()?.supportFragmentManager?.popBackStack()
    }

    /**
     * Binds one row per country and reports the tapped row's position to the fragment through
     * goto.
     */
    class CountryAdapter(
        private val context: Context,
        private val countries: List<CountryCodeResultItems>?,
        val goto: (Int) -> Unit
    ) : RecyclerView.Adapter<CountryAdapter.ViewHolder>() {
        private var count = 0
        fun setItemCount(count: Int) {
            this.count = count
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tv_country: TextView = itemView.findViewById(R.id.login_country_tv)
            val tv_code: TextView = itemView.findViewById(R.id.login_code_tv)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(context)
                .inflate(R.layout.fragment_country_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv_country.text = countries?.get(position)?.country
            // If countries is null, string concatenation turns the missing code into the text
            // "+null".
            holder.tv_code.text = "+" + countries?.get(position)?.code
            holder.itemView.setOnClickListener {
                goto.invoke(position)
            }
        }

        override fun getItemCount(): Int {
            // The row count comes from the list itself and throws if the list is null.
            return countries!!.size
        }
    }
}
