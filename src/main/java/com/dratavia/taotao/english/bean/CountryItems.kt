/*
 * Holds one entry with country, code and preg strings, the same fields as CountryCodeResultItems.
 */
package com.dratavia.taotao.english.bean

data class CountryItems(
        var country : String,
        var code:String,
        var preg:String
)
