/*
 * Mutable data holder for one node; its extra details stay in an untyped Gson LinkedTreeMap.
 */
package com.dratavia.taotao.english.bean

import com.google.gson.internal.LinkedTreeMap

data class Node(var nodeType: String, var nodeTitle: String, var nodeImageURL: String,
                var nodeCidBuyMsg: String, var nodeDetails: LinkedTreeMap<String, Any>)
