package com.dratavia.taotao.english.profile

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.StandIn

/** Signs a new account in on the stand-in server, with a profile, as the login screens leave it. */
fun signIn(phone: String, named: Boolean = true) {
    val server = StandIn.server
    AppConfig.api.requestMessageCode(phone, "+86").blockingFirst()
    val result = AppConfig.api.loginByPhone(phone, server.smsCode(phone), "+86", "test").blockingFirst()
    AppConfig.token = result.token
    AppConfig.drataviaId = result.putaoid.toString()
    if (named) AppConfig.api.addUser("1", "", "Amy", "2016-05-01").blockingFirst()
    AppConfig.user = AppConfig.api.getUser_v3().blockingFirst()
}

/** Signs out, as a guest has never signed in. */
fun signOut() {
    AppConfig.token = ""
    AppConfig.user = null
}
