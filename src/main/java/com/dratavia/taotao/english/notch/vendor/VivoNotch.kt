/*
 * Used for vivo devices; behaves exactly like BaseNotch, with no overrides.
 */
package com.dratavia.taotao.english.notch.vendor

import com.dratavia.taotao.english.notch.core.BaseNotch

class VivoNotch : BaseNotch()
