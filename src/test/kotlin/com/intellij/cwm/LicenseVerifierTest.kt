/*
 * Checks the licence verifier against stamps placed in the licensing facade's confirmationStamps
 * map under the one product code, switching the build between release and EAP. clear runs after
 * each test and empties the map and resets the EAP flag, so no stamp or build flag carries over to
 * the next test.
 */
package com.intellij.cwm

import com.intellij.cwm.connection.turn.LicenseVerifier
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseVerifierTest {
  private val stamps = LicensingFacade.getInstance()!!.confirmationStamps
  /**
   * single() fails the whole class if the verifier ever lists more than one product code.
   */
  private val productCode = LicenseVerifier.productCodes.single()

  @AfterEach
  fun clear() {
    stamps.clear()
    ApplicationInfoImpl.getShadowInstance().eapBuild = false
  }

  @Test
  fun `without a stamp nothing is licensed`() {
    assertFalse(LicenseVerifier.isLicenseValid)
    assertFalse(LicenseVerifier.hasLicensedProduct())
    assertFalse(LicenseVerifier.isLicensingEnabled)
  }

  @Test
  fun `licence key and signed stamps are refused, though they make a licensed product`() {
    // A licence key stamp and a signed stamp dated now: neither is accepted as valid, yet each
    // still counts as a licensed product.
    for (stamp in listOf("key:ABCD-1234", "stamp:7:${System.currentTimeMillis()}:7:SHA256withRSA:AAAA:AAAA")) {
      stamps[productCode] = stamp
      assertFalse(LicenseVerifier.isLicenseValid, stamp)
      assertTrue(LicenseVerifier.hasLicensedProduct(), stamp)
    }
  }

  @Test
  fun `an evaluation stamp counts only on an EAP build before its end`() {
    // The evaluation stamp ends one hour (3_600_000 ms) from now; it is refused on a release build
    // and accepted once eapBuild is true.
    stamps[productCode] = "eval:${System.currentTimeMillis() + 3_600_000}"
    assertFalse(LicenseVerifier.isLicenseValid)
    ApplicationInfoImpl.getShadowInstance().eapBuild = true
    assertTrue(LicenseVerifier.isLicenseValid)
    // A stamp that ended 1 ms ago is refused even on an EAP build.
    stamps[productCode] = "eval:${System.currentTimeMillis() - 1}"
    assertFalse(LicenseVerifier.isLicenseValid)
  }
}
