/*
 * Holds a response with an integer code, a message and one CountryCodeResultData payload, compared
 * by value as a data class.
 */
package com.dratavia.taotao.english.bean

data class CountryCodeResult(
        var code :Int,
        var msg:String,
        var data : CountryCodeResultData
)
