/*
 * Holds video and picture URLs, a title and a video name; Serializable so that CompanyInfo's video
 * list can also be serialized.
 */
package com.dratavia.taotao.english.bean

import java.io.Serializable

data class CompanyActivity(var videoURL: String,
                           var picURL: String,
                           var title: String,
                           var videoName: String): Serializable
