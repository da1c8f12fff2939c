package com.intellij.cwm.connection.turn

import java.util.concurrent.TimeUnit

/** Defaults of the connection code and of its licence check. */
internal object ConnectionDefaults {
  /** The product code that the plug-in's licence is issued under. */
  fun productCodes(): List<String> = listOf("PCWMLOBBY")

  // The kinds of confirmation stamp that the host's licensing facade gives out
  fun licensePrefix() = "key:"
  /**
   * A signed stamp, as the tests build it, is this prefix and then colon-separated fields, the
   * second being a time in milliseconds.
   */
  fun signedLicensePrefix() = "stamp:"
  /**
   * An evaluation stamp is this prefix followed by its end time in milliseconds.
   */
  fun expiringLicensePrefix() = "eval:"

  /** How far the time of a signed stamp may be from now. */
  fun maxTimestampDrift(): Long = TimeUnit.HOURS.toMillis(1)

  // The licence issuer's root certificates: this project holds none, so no signed stamp verifies
  fun primaryRootCertificate() = ""
  fun secondaryRootCertificate() = ""
}
