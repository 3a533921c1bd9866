/*
 * Lets web content drive its host screen's spinner, title and back button.
 */
package com.dratavia.taotao.english.web

interface WebLoadingView {
    fun showLoading()
    fun setTitleText(title:String?)
    fun hideLoading()
    fun showBackButton()
    fun hideBackButton()
}
