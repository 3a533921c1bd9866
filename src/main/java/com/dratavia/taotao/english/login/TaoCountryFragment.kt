package com.dratavia.taotao.english.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.c.a.f
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.LoginViewModel
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.CountryCodeResult
import com.dratavia.taotao.english.bean.CountryCodeResultItems
import com.dratavia.taotao.english.extensions.errorMessage
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.toast
import com.dratavia.taotao.english.utils.EventLogger
import com.dratavia.taotao.english.utils.JsonParams
import com.dratavia.taotao.english.utils.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TaoCountryFragment : BaseFragment<LoginViewModel, LoginActivity>() {
    private var countryItems: List<CountryCodeResultItems>? = null
    /**
     * This fragment has no view model of its own.
     */
    override fun getViewModel(): LoginViewModel? {
        return null
    }

    override fun loadCountries() {
        val countries = getHostActivity()?.getCountryList()
        if (countries == null) {
            // No cached list in the activity: fetch it, unless no network check succeeds
            if (NetworkUtils.getNetworkStates(context!!)
                    .none { it }) {
                requireView().findViewById<TextView>(R.id.logincountry_nonet).show()
            } else {
                AppConfig.api().countryCodes().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response: CountryCodeResult ->
                    f.a(AppConfig.jsonConverter().toJson(response))
                    // Only a 200 response fills the list; any other code leaves the list empty and
                    // shows no message.
                    if (response.code == 200) {
                        countryItems = response.data.items
                        requireView().findViewById<RecyclerView>(R.id.logincountry_rv).layoutManager =
                            LinearLayoutManager(context)
                        // The callback gets the adapter position, which indexes the same
                        // countryItems list the adapter shows.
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
                    toast(t.errorMessage())
                }
                countryItems?.let { getHostActivity()?.setCountryList(it) }
            }
        } else {
            countryItems = getHostActivity()?.getCountryList()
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

    override fun initViews() {
    }

    private fun applyCountry(country: String, code: String, format: String) {
        getHostActivity()?.setCountry(country)
        // The activity gets the code with a leading plus ("86" becomes "+86"), while the route
        // parameters below carry the bare code "86".
        getHostActivity()?.setCountryCode("+$code")
        getHostActivity()?.setPhoneFormat(format)
        // Logged as one string with the fields joined by '&', in the order country, code, format.
        EventLogger.log("country", "$country&$code&$format")
        routeNext?.invoke(JsonParams().put("country", country).put("countryCode", code))
        // Popping the back stack closes this picker after the choice has been handed on through
        // routeNext.
        getHostActivity()?.supportFragmentManager?.popBackStack()
    }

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
            // Row text reads country and code from the same item, with a plus added before the
            // code.
            holder.tv_country.text = countries?.get(position)?.country
            holder.tv_code.text = "+" + countries?.get(position)?.code
            // The listener captures the position at bind time, so rows are expected not to move
            // without a rebind.
            holder.itemView.setOnClickListener {
                goto.invoke(position)
            }
        }

        override fun getItemCount(): Int {
            // Requires a non-null list; the fragment always passes a list it has just indexed.
            return countries!!.size
        }
    }
}
