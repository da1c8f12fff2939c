// Stand-in for the host's licensing facade: the confirmation stamps that the host's licensing gave out, by
// product code. This host gives out none: it holds no stamp until a test's own call puts one in.
package com.intellij.ui

import java.util.concurrent.ConcurrentHashMap

class LicensingFacade private constructor() {
  val confirmationStamps = ConcurrentHashMap<String, String>()

  fun getConfirmationStamp(productCode: String): String? = confirmationStamps[productCode]

  companion object {
    private val instance = LicensingFacade()
    fun getInstance(): LicensingFacade? = instance
  }
}
