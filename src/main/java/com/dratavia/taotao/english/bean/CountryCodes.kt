/*
 * Pairs an integer code with a list of CountryItems, without a message or data wrapper.
 */
package com.dratavia.taotao.english.bean

data class CountryCodes(
        var code :Int,
        var items : List<CountryItems>
)
