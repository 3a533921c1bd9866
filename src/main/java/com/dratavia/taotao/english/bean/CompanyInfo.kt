/*
 * Bundles a nullable aboutUsTitle, a type and a list of CompanyActivity videos.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class CompanyInfo(var aboutUsTitle: String?, var type: String, var videos: ArrayList<CompanyActivity>): Serializable
