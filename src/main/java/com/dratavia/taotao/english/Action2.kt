package com.dratavia.taotao.english

/**
 * A screen's presenter: BaseActivity, TaoBaseActivity and BaseFragment create it with
 * createPresenter() and call perform() when the screen is destroyed.
 */
interface Action2 {
    fun perform()
}
