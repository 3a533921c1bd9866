/*
 * Declares no members, so each instance carries no state or behaviour.
 */
package com.dratavia.taotao.english.engine

class ActionEngine
