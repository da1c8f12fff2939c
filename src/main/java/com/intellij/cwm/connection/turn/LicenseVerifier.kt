/*
 * Decides whether the current user holds a usable license for any product code that
 * ConnectionDefaults supplies, reading confirmation stamps through LicensingFacade. isLicenseValid
 * tries the codes in order and accepts the first whose stamp passes the check its prefix selects:
 * a key read by LicenseKeyReader, a signed stamp checked against a certificate chain and a time
 * window, or an expiry time honoured only on EAP builds. Whether licensing is enabled at all comes
 * from a registry key whose name decryptString returns. The init block fills the shared string
 * table that decryptString later decodes into a per-slot cache, so that table is complete before
 * any lookup.
 */
package com.intellij.cwm.connection.turn

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChainValidator
import com.jetbrains.codeWithMe.licensing.LicenseKeyReader
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseVerifier {
  /**
   * Slots filled by the init block; decryptString turns each entry into text on first use.
   */
  private lateinit var decryptedStrings: Array<String?>

  /**
   * Decoded text per slot, the same size as decryptedStrings; a null entry means that slot has not
   * been decoded yet.
   */
  private lateinit var stringCache: Array<String?>

  /**
   * Walks each source in chunks: every character is XORed with the pass key combined with a mask
   * that cycles every seven positions, and the chunk is interned into the next slot. The character
   * after a chunk gives the next chunk's length; when the first source runs out, the loop switches
   * to the second source with its own key and starting length, and the end of the second source
   * stops the loop.
   */
  init {
    // count advances once per chunk, so the two sources together must yield at most nine chunks or
    // the store overruns this array.
    val decodedStrings = arrayOfNulls<String>(9)
    var count = 0
    var source = ""
    var sourceLength = "".length
    var chunkLength = '\u0018'.code
    var position = -1
    var pass = 0
    while (position + 1 < sourceLength) {
      // The value XORed into a character is key xor mask; for example, index 0 of pass 0 uses 53
      // xor 88 = 109.
      val key = if (pass == 0) 53 else 115
      // position starts at -1, so this lands on the first chunk character; after a chunk it steps
      // past the length character.
      position++
      val chars = source.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 88
          1 -> 69
          2 -> 90
          3 -> 118
          4 -> 45
          5 -> 92
          else -> 81
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      decodedStrings[count++] = String(chars).intern()
      // position now points at the length character of the next chunk, or past the end of source.
      position += chunkLength
      if (position < sourceLength) {
        // The next chunk length is stored in front of each chunk
        chunkLength = source[position].code
        continue
      }
      // Only pass 0 moves on to a second source; position goes back to -1 so the next increment
      // starts at index 0 again.
      if (pass == 0) {
        source = ""
        sourceLength = "".length
        chunkLength = '\u000b'.code
        position = -1
        pass = 1
        continue
      }
      break
    }
    // Both fields are assigned only after both passes, so decryptString always sees a full table.
    decryptedStrings = decodedStrings
    stringCache = arrayOfNulls(9)
  }

  val isLicensingEnabled: Boolean
    get() = Registry.`is`(decryptString(1456711980 - 7669, -1456711980 - 19472, 106692739332212L.toInt()))

  /**
   * Read on each access, so every check sees the current list from ConnectionDefaults.
   */
  val productCodes: List<String>
    get() = ConnectionDefaults.productCodes()

  val isLicenseValid: Boolean
    get() {
      // firstOrNull stops at the first code whose check yields true; the outer runCatching turns
      // any exception into false for that code only, so later codes are still tried.
      val productCodeWithLicense = productCodes.firstOrNull { productCode ->
        runCatching {
          // With no facade or no stamp for this code, the code is rejected at once and the prefix
          // checks are skipped.
          val licenseKey = LicensingFacade.getInstance()?.getConfirmationStamp(productCode) ?: return@firstOrNull false
          // Prefixes are tested in this order and the first match wins, so a stamp that fits
          // several prefixes takes the earliest branch.
          if (licenseKey.startsWith(ConnectionDefaults.licensePrefix())) {
            val rawLicenseStamp = licenseKey.substring(ConnectionDefaults.licensePrefix().length)
            runCatching {
              // Accepted unless the reader reports the key invalid for this product; a parse
              // exception counts as not valid.
              !LicenseKeyReader(rawLicenseStamp).isInvalidFor(productCode)
            }.getOrElse { false }
          } else if (licenseKey.startsWith(ConnectionDefaults.signedLicensePrefix())) {
            val rawLicenseStamp = licenseKey.substring(ConnectionDefaults.signedLicensePrefix().length)
            runCatching {
              // Fields: license id, timestamp, stamp id, signature algorithm, signature, certificate, certificate chain
              val parts = rawLicenseStamp.split("")
              val decoder = Base64.getDecoder()
              // parts[0] to parts[5] must exist; a missing index throws and becomes false below.
              val licenseId = parts[0]
              // A non-numeric timestamp throws, which also gives false.
              val timestamp = parts[1].toLong()
              val stampId = parts[2]
              val signatureAlgorithm = parts[3]
              val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
              val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
              val multipleCerts = ArrayList<ByteArray>()
              // Every part from index 6 onward is decoded as one more certificate of the chain.
              for (i in 6 until parts.size) {
                val certBytes = decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8))
                multipleCerts.add(certBytes)
              }
              // An algorithm name the JCA providers do not know throws NoSuchAlgorithmException,
              // which gives false.
              val sig = Signature.getInstance(signatureAlgorithm)
              // The chain is checked against two root certificates from ConnectionDefaults, passed
              // as the UTF-8 bytes of their text.
              val licenseValidator = CertificateChainValidator(listOf(
                ConnectionDefaults.primaryRootCertificate().toByteArray(StandardCharsets.UTF_8),
                ConnectionDefaults.secondaryRootCertificate().toByteArray(StandardCharsets.UTF_8)))
              val certificate: X509Certificate =
                licenseValidator.parsePemCertificateChain(certificateBytes, multipleCerts, true).certificate
              // The certificate returned from the parsed chain supplies the public key that the
              // signature must match.
              sig.initVerify(certificate)
              // The signed message is the decimal timestamp followed by stampId, so the signer
              // must have produced exactly these bytes.
              val validationMessage = timestamp.toString() + "" + stampId
              sig.update(validationMessage.toByteArray(StandardCharsets.UTF_8))
              // A valid signature alone is not enough: licenseId must also equal stampId.
              if (sig.verify(signatureBytes) && licenseId == stampId) {
                // The window is symmetric because of abs; with a drift of 60000, a stamp 30 s in
                // the past or future passes and one 90 s off fails.
                Math.abs(System.currentTimeMillis() - timestamp) < ConnectionDefaults.maxTimestampDrift()
              } else {
                false
              }
            }.getOrElse { false }
          } else if (licenseKey.startsWith(ConnectionDefaults.expiringLicensePrefix())) {
            // Expiring stamps are accepted only on EAP builds
            if (!ApplicationInfoImpl.getShadowInstance().isEAP()) {
              false
            } else {
              val rawLicenseStamp = licenseKey.substring(ConnectionDefaults.expiringLicensePrefix().length)
              runCatching {
                // The stamp is an epoch-millisecond expiry; it is accepted while now is strictly
                // earlier, and text that is not a number gives false.
                Date().before(Date(rawLicenseStamp.toLong()))
              }.getOrElse { false }
            }
          } else {
            // A stamp with none of the known prefixes is rejected.
            false
          }
        }.getOrElse { false }
      }
      // True when at least one product code passed.
      return productCodeWithLicense != null
    }

  /**
   * Only checks that some product code has a stamp at all, without validating it, so this can be
   * true while isLicenseValid is false.
   */
  fun hasLicensedProduct(): Boolean {
    val productCodeWithLicense = productCodes.firstOrNull {
      LicensingFacade.getInstance()?.getConfirmationStamp(it) != null
    }
    return productCodeWithLicense != null
  }

  /**
   * Picks a slot from the three arguments, decodes that slot on the first call and caches the
   * result. The slot index comes from the low 16 bits of idx_base xor idx_method xor 0x7343 and
   * has to fall inside the nine slots. Decoding uses two rolling byte keys built from idx_method
   * xor idx_field, one for even positions and one for odd ones.
   */
  private fun decryptString(idx_base: Int,
                            idx_field: Int,
                            idx_method: Int): String {
    val _decr_idx = (idx_base xor idx_method xor 0x7343) and 0xffff
    if (stringCache[_decr_idx] == null) {
      // A null slot returns an empty string without caching, so the lookup repeats on the next
      // call.
      val _decr_bytes_in = decryptedStrings[_decr_idx]?.toCharArray() ?: return ""
      // The low byte of the first character selects a base offset from this fixed 256-way table;
      // the loop below then decodes that first character as well.
      val _base_offset = (_decr_bytes_in[0].code and 0xff).let {
        if (it == 0) 199
        else if (it == 1) 46
        else if (it == 2) 138
        else if (it == 3) 203
        else if (it == 4) 171
        else if (it == 5) 167
        else if (it == 6) 238
        else if (it == 7) 106
        else if (it == 8) 126
        else if (it == 9) 118
        else if (it == 10) 163
        else if (it == 11) 47
        else if (it == 12) 66
        else if (it == 13) 234
        else if (it == 14) 154
        else if (it == 15) 56
        else if (it == 16) 110
        else if (it == 17) 12
        else if (it == 18) 44
        else if (it == 19) 198
        else if (it == 20) 149
        else if (it == 21) 229
        else if (it == 22) 86
        else if (it == 23) 196
        else if (it == 24) 71
        else if (it == 25) 109
        else if (it == 26) 185
        else if (it == 27) 215
        else if (it == 28) 253
        else if (it == 29) 42
        else if (it == 30) 230
        else if (it == 31) 10
        else if (it == 32) 87
        else if (it == 33) 165
        else if (it == 34) 94
        else if (it == 35) 169
        else if (it == 36) 91
        else if (it == 37) 156
        else if (it == 38) 227
        else if (it == 39) 128
        else if (it == 40) 248
        else if (it == 41) 188
        else if (it == 42) 189
        else if (it == 43) 103
        else if (it == 44) 54
        else if (it == 45) 3
        else if (it == 46) 216
        else if (it == 47) 193
        else if (it == 48) 166
        else if (it == 49) 48
        else if (it == 50) 177
        else if (it == 51) 19
        else if (it == 52) 242
        else if (it == 53) 131
        else if (it == 54) 125
        else if (it == 55) 145
        else if (it == 56) 180
        else if (it == 57) 85
        else if (it == 58) 15
        else if (it == 59) 2
        else if (it == 60) 105
        else if (it == 61) 237
        else if (it == 62) 70
        else if (it == 63) 212
        else if (it == 64) 148
        else if (it == 65) 161
        else if (it == 66) 104
        else if (it == 67) 235
        else if (it == 68) 225
        else if (it == 69) 27
        else if (it == 70) 194
        else if (it == 71) 219
        else if (it == 72) 162
        else if (it == 73) 184
        else if (it == 74) 90
        else if (it == 75) 63
        else if (it == 76) 181
        else if (it == 77) 121
        else if (it == 78) 207
        else if (it == 79) 176
        else if (it == 80) 11
        else if (it == 81) 55
        else if (it == 82) 172
        else if (it == 83) 88
        else if (it == 84) 191
        else if (it == 85) 95
        else if (it == 86) 65
        else if (it == 87) 68
        else if (it == 88) 144
        else if (it == 89) 246
        else if (it == 90) 241
        else if (it == 91) 35
        else if (it == 92) 209
        else if (it == 93) 158
        else if (it == 94) 75
        else if (it == 95) 195
        else if (it == 96) 89
        else if (it == 97) 117
        else if (it == 98) 202
        else if (it == 99) 92
        else if (it == 100) 99
        else if (it == 101) 20
        else if (it == 102) 140
        else if (it == 103) 28
        else if (it == 104) 97
        else if (it == 105) 155
        else if (it == 106) 41
        else if (it == 107) 78
        else if (it == 108) 4
        else if (it == 109) 186
        else if (it == 110) 101
        else if (it == 111) 82
        else if (it == 112) 32
        else if (it == 113) 22
        else if (it == 114) 182
        else if (it == 115) 93
        else if (it == 116) 168
        else if (it == 117) 123
        else if (it == 118) 83
        else if (it == 119) 127
        else if (it == 120) 159
        else if (it == 121) 222
        else if (it == 122) 26
        else if (it == 123) 111
        else if (it == 124) 136
        else if (it == 125) 77
        else if (it == 126) 226
        else if (it == 127) 74
        else if (it == 128) 228
        else if (it == 129) 23
        else if (it == 130) 113
        else if (it == 131) 160
        else if (it == 132) 141
        else if (it == 133) 147
        else if (it == 134) 30
        else if (it == 135) 157
        else if (it == 136) 17
        else if (it == 137) 79
        else if (it == 138) 16
        else if (it == 139) 98
        else if (it == 140) 249
        else if (it == 141) 142
        else if (it == 142) 150
        else if (it == 143) 108
        else if (it == 144) 43
        else if (it == 145) 1
        else if (it == 146) 115
        else if (it == 147) 76
        else if (it == 148) 60
        else if (it == 149) 206
        else if (it == 150) 8
        else if (it == 151) 200
        else if (it == 152) 107
        else if (it == 153) 201
        else if (it == 154) 231
        else if (it == 155) 18
        else if (it == 156) 175
        else if (it == 157) 170
        else if (it == 158) 81
        else if (it == 159) 50
        else if (it == 160) 146
        else if (it == 161) 178
        else if (it == 162) 0
        else if (it == 163) 100
        else if (it == 164) 13
        else if (it == 165) 45
        else if (it == 166) 119
        else if (it == 167) 52
        else if (it == 168) 245
        else if (it == 169) 130
        else if (it == 170) 192
        else if (it == 171) 34
        else if (it == 172) 59
        else if (it == 173) 132
        else if (it == 174) 214
        else if (it == 175) 67
        else if (it == 176) 183
        else if (it == 177) 120
        else if (it == 178) 251
        else if (it == 179) 217
        else if (it == 180) 40
        else if (it == 181) 58
        else if (it == 182) 116
        else if (it == 183) 174
        else if (it == 184) 53
        else if (it == 185) 218
        else if (it == 186) 232
        else if (it == 187) 7
        else if (it == 188) 244
        else if (it == 189) 204
        else if (it == 190) 239
        else if (it == 191) 9
        else if (it == 192) 129
        else if (it == 193) 114
        else if (it == 194) 252
        else if (it == 195) 223
        else if (it == 196) 25
        else if (it == 197) 247
        else if (it == 198) 137
        else if (it == 199) 224
        else if (it == 200) 62
        else if (it == 201) 112
        else if (it == 202) 5
        else if (it == 203) 254
        else if (it == 204) 69
        else if (it == 205) 152
        else if (it == 206) 210
        else if (it == 207) 33
        else if (it == 208) 57
        else if (it == 209) 122
        else if (it == 210) 64
        else if (it == 211) 151
        else if (it == 212) 236
        else if (it == 213) 38
        else if (it == 214) 173
        else if (it == 215) 205
        else if (it == 216) 240
        else if (it == 217) 102
        else if (it == 218) 211
        else if (it == 219) 135
        else if (it == 220) 179
        else if (it == 221) 73
        else if (it == 222) 187
        else if (it == 223) 6
        else if (it == 224) 96
        else if (it == 225) 190
        else if (it == 226) 29
        else if (it == 227) 21
        else if (it == 228) 39
        else if (it == 229) 80
        else if (it == 230) 164
        else if (it == 231) 250
        else if (it == 232) 61
        else if (it == 233) 139
        else if (it == 234) 213
        else if (it == 235) 133
        else if (it == 236) 37
        else if (it == 237) 49
        else if (it == 238) 24
        else if (it == 239) 36
        else if (it == 240) 84
        else if (it == 241) 14
        else if (it == 242) 31
        else if (it == 243) 220
        else if (it == 244) 72
        else if (it == 245) 124
        else if (it == 246) 197
        else if (it == 247) 255
        else if (it == 248) 208
        else if (it == 249) 51
        else if (it == 250) 153
        else if (it == 251) 221
        else if (it == 252) 243
        else if (it == 253) 134
        else if (it == 254) 233
        else 143
      }
      // Only the low 16 bits of this value matter: the low byte seeds the even key and the second
      // byte seeds the odd key.
      val _blk_xor_key = idx_method xor idx_field
      // The subtraction wraps modulo 256; for example, a low byte of 16 with a base offset of 40
      // gives -24, which becomes 232.
      var _block_key_lo = ((_blk_xor_key and 0xff) - _base_offset).let {
        if (it < 0) it + 256
        else it
      }
      var _block_key_hi = (((_blk_xor_key and 0xffff).ushr(8) - _base_offset).let {
        if (it < 0) it + 256
        else it
      })
      // Each key changes after every character it decodes, so each output character depends on
      // every earlier character of the same parity.
      for (_byte_idx in _decr_bytes_in.indices) {
        if (_byte_idx % 2 == 0) {
          _decr_bytes_in[_byte_idx] = (_decr_bytes_in[_byte_idx].code.xor(_block_key_lo)).toChar()
          // The new key is the old one rotated left by five bits within a byte, XORed with the
          // decoded character; for example, key 0x81 rotates to 0x30, and XOR with 0x41 gives
          // 0x71.
          _block_key_lo = ((_block_key_lo.shl(5)
            .or(_block_key_lo.ushr(3)))
            .xor(_decr_bytes_in[_byte_idx].code) and 0xff)
        } else {
          _decr_bytes_in[_byte_idx] = (_decr_bytes_in[_byte_idx].code.xor(_block_key_hi)).toChar()
          _block_key_hi = ((_block_key_hi.shl(5)
            .or(_block_key_hi.ushr(3)))
            .xor(_decr_bytes_in[_byte_idx].code) and 0xff)
        }
      }
      // Interned and cached, so later calls return the same instance without decoding again.
      stringCache[_decr_idx] = String(_decr_bytes_in).intern()
    }
    // Not null here, because the branch above either filled this slot or returned early.
    return stringCache[_decr_idx]!!
  }
}
