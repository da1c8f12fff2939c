// Stand-ins for the licence checks of the host's licensing library. The key reader holds no issuer key, so it
// finds every licence key invalid. The chain validator parses certificates with java.security.cert and
// validates the chain against the given root certificates; with no valid roots nothing validates.
package com.jetbrains.codeWithMe.licensing

import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

class LicenseKeyReader(private val key: String) {
  fun isInvalidFor(productCode: String) = true
}

class CertificateChainValidator(private val rootCertificates: List<ByteArray>) {
  class ValidatedChain(val certificate: X509Certificate)

  fun parsePemCertificateChain(certificate: ByteArray, chain: List<ByteArray>, checkValidity: Boolean): ValidatedChain {
    val factory = CertificateFactory.getInstance("X.509")
    fun parse(bytes: ByteArray) = factory.generateCertificate(bytes.inputStream()) as X509Certificate
    val roots = rootCertificates.map { TrustAnchor(parse(it), null) }.toSet()
    val leaf = parse(certificate)
    val parameters = PKIXParameters(roots).apply {
      isRevocationEnabled = false
      if (!checkValidity) date = leaf.notBefore
    }
    CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(listOf(leaf) + chain.map(::parse)), parameters)
    return ValidatedChain(leaf)
  }
}
