/*
 * Wraps the list of CountryCodeResultItems that a CountryCodeResult carries in its data field.
 */
package com.dratavia.taotao.english.bean

data class CountryCodeResultData(
        var items : List<CountryCodeResultItems>
)
