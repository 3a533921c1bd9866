/*
 * Holds one entry with country, code and preg, all kept as strings.
 */
package com.dratavia.taotao.english.bean

data class CountryCodeResultItems(
        var country : String,
        var code:String,
        var preg:String
)
