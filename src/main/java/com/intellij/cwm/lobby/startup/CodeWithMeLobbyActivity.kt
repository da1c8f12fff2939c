/*
 * On project startup, this runs at most once per process and sets up a lobby link from system
 * properties. If a port is given, it starts the project's `LobbyController` on that port. If a
 * socket path is given, it clears any file at that path, waits for a settled lobby configuration
 * and writes the lobby server URI into the file. Property names, log text and error messages are
 * read from a string table in the companion, which is unpacked once and decrypted per entry on
 * demand. Companion fields initialise in declaration order, so the tables, cache and seed must
 * stay above the keys that call `decode`.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.cwm.connection.turn.LobbyController
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first
import kotlin.coroutines.cancellation.CancellationException

class CodeWithMeLobbyActivity : ProjectActivity {

  /**
   * Holds the shared string table, its decrypt cache and the once-only start flag for every
   * project.
   */
  companion object LobbyStartupCompanion {
    // Masks applied by position while unpacking the packed string table
    private val UNPACK_MASKS = intArrayOf(86, 22, 48, 48, 45, 43, 80)

    // Key substitution table, indexed by the first char of an encrypted entry
    private val KEY_TABLE = intArrayOf(
      186, 216, 35, 232, 38, 130, 121, 11, 33, 26,
      132, 133, 162, 16, 110, 113, 240, 86, 67, 176,
      229, 211, 14, 157, 183, 111, 246, 18, 135, 156,
      68, 55, 230, 175, 27, 191, 53, 134, 160, 75,
      173, 7, 1, 142, 194, 46, 218, 227, 220, 198,
      34, 89, 188, 39, 177, 116, 106, 73, 193, 45,
      94, 99, 88, 219, 59, 15, 58, 66, 213, 223,
      131, 234, 0, 226, 139, 3, 69, 144, 251, 224,
      189, 112, 197, 236, 10, 141, 92, 95, 212, 103,
      2, 163, 56, 150, 255, 168, 179, 9, 254, 101,
      114, 205, 201, 154, 74, 137, 13, 233, 80, 249,
      124, 8, 214, 206, 127, 90, 136, 241, 54, 215,
      85, 104, 196, 79, 145, 52, 70, 71, 209, 171,
      207, 174, 83, 147, 247, 190, 252, 195, 31, 239,
      87, 20, 100, 63, 192, 184, 6, 82, 148, 228,
      50, 210, 36, 12, 181, 57, 237, 78, 72, 143,
      29, 115, 182, 32, 222, 17, 97, 243, 47, 245,
      231, 225, 23, 185, 151, 250, 204, 128, 167, 43,
      248, 60, 51, 146, 108, 161, 123, 42, 200, 221,
      159, 242, 217, 119, 165, 96, 155, 140, 122, 109,
      76, 178, 77, 105, 24, 49, 4, 22, 180, 102,
      40, 208, 64, 164, 169, 81, 125, 93, 202, 28,
      149, 253, 199, 37, 5, 107, 48, 126, 235, 84,
      117, 120, 172, 152, 65, 44, 19, 61, 91, 62,
      138, 238, 25, 166, 129, 170, 98, 187, 244, 118,
      21, 41, 158, 203, 30, 153
    )

    /**
     * Filled before `decodedStrings` and the keys below, because `decode` reads it while those
     * keys initialise.
     */
    private val ENCRYPTED_STRINGS: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(38)
    /**
     * `toInt` keeps only the low 32 bits of the literal.
     */
    private val INIT_SEED = 7790560704436L.toInt()

    @JvmField
    val LOBBY_KEY: String = decode(509971297, 509970695, INIT_SEED)

    @JvmField
    val LOBBY_ALT_KEY: String = decode(509971302, 509982716, INIT_SEED)

    private val LOBBY_INTERNAL_KEY: String = decode(509971303, 509976747, INIT_SEED)

    private val log = Logger.getInstance(CodeWithMeLobbyActivity::class.java)
    /**
     * Shared by all projects, so only the first project that reaches the `getAndSet` in `execute`
     * proceeds.
     */
    private val started = AtomicBoolean()

    // Each blob is a run of segments; the first segment's length is given, every further one is prefixed by a length char
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(38)
      var count = 0
      // For a given segment position j, each char is XORed with key xor `UNPACK_MASKS[j % 7]`; for
      // example, key 108 at position 0 gives 108 xor 86 = 58. `count` runs on across both blobs
      // into the one 38-slot result.
      for ((blob, firstLength, key) in listOf(Triple("", 43, 108), Triple("", 28, 61))) {
        var length = firstLength
        var start = 0
        while (start < blob.length) {
          val chars = blob.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) break
          // The char after a segment gives the next segment's length, and `start++` then skips
          // that length char.
          length = blob[start].code
          start++
        }
      }
      return result
    }

    // Decrypts an entry of the string table and caches the result
    private fun decode(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits form the index, which must land inside the 38-entry table; the same
      // id with the same seed always hits the same cache slot.
      val index = (id xor seed xor 0xfffffcf6.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // A missing entry yields an empty string and is not cached.
      val chars = ENCRYPTED_STRINGS[index]?.toCharArray() ?: return ""
      // The first char's low byte picks the shift.
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = salt xor seed
      // The low byte of salt xor seed, minus the shift, keys the even positions, wrapped into
      // 0..255. For example, low byte 5 with shift 186 gives -181 + 256 = 75.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      // The second byte of the mix, minus the same shift, keys the odd positions.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the char just decoded, so
          // every output char depends on all earlier ones of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  override suspend fun execute(project: Project) {
    val seed = 50582751057470L.toInt()
    try {
      // This is checked before the flag, so an unavailable call does not use up the single start.
      if (!CodeWithMeAvailabilityService.isAvailable()) return

      if (started.getAndSet(true)) return
      Statics.of<ILoggerFactory>().push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)
      // A value that does not parse as an int counts as absent.
      val port = System.getProperty(decode(-921212216, 921229189, seed))?.toIntOrNull()
      val accessToken = System.getProperty(decode(-921212215, 921213070, seed))
      val socketPath = System.getProperty(decode(-921212214, 921209636, seed))?.let { Path.of(it).toAbsolutePath() }
      // Setting both properties throws `IllegalStateException`, which the catch below logs.
      check(port == null || socketPath == null) { decode(-921212213, -921232380, seed) }

      if (port != null) {
        log.info(decode(-921212212, -921213489, seed) + port)

        LobbyController.getInstance(project).start(accessToken ?: decode(-921212210, 921217118, seed), port)
      }

      if (socketPath == null) return
      log.info(decode(-921212209, 921224164, seed) + socketPath)

      if (Files.exists(socketPath)) {
        log.info("$socketPath" + decode(-921212224, -921227316, seed))
        // The temp file sits in the socket's own directory. `createTempFile` creates it, which is
        // why the move needs `REPLACE_EXISTING`.
        val backupFile = Files.createTempFile(socketPath.parent, "", decode(-921212223, 921214976, seed)).toAbsolutePath()
        Files.move(socketPath, backupFile, StandardCopyOption.REPLACE_EXISTING)
        log.info(decode(-921212220, -921218670, seed) + socketPath + decode(-921212219, 921238843, seed) + backupFile)
        Files.delete(backupFile)
        log.info(decode(-921212218, 921218650, seed) + backupFile)
      }

      // This suspends until the first configuration that is not `Loading`, so the `Loading` branch
      // below only keeps the `when` exhaustive.
      val configuration = service<CodeWithMeSystemSettings>().currentConfig.first { it != LobbyServerConfiguration.Loading }
      when (configuration) {
        // `Disabled` and `Enterprise` throw, and the catch turns that into a logged error with
        // nothing written to the socket path.
        LobbyServerConfiguration.Disabled -> error(decode(-921212198, 921228825, seed))
        LobbyServerConfiguration.Loading -> error(decode(-921212207, 921235985, seed))
        is LobbyServerConfiguration.Enterprise -> error(decode(-921212197, 921223625, seed))
        is LobbyServerConfiguration.Public -> {
          val lobbyUrlState = configuration.url
          // The URL is replaced only when the user may edit it and it still equals the default.
          if (lobbyUrlState.isEditable && lobbyUrlState.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            log.error(decode(-921212196, 921217150, seed))
            service<CodeWithMeSystemSettings>()
              .setLobbyUrlToPropertiesComponent(URL(decode(-921212208, -921226710, seed)))
          }

          log.info(decode(-921212206, 921217439, seed) + configuration.url.serverURL)

          // This blocks for up to one minute; a timeout throws and is logged by the catch.
          val lobbyServerURI: URI = LobbyController.getInstance(project).lobbyServerUri().toCompletableFuture().get(1, TimeUnit.MINUTES)
          log.info(decode(-921212205, 921231185, seed) + lobbyServerURI + decode(-921212204, 921239056, seed) + socketPath)

          socketPath.writeText(lobbyServerURI.toString())
          log.info(decode(-921212202, -921238013, seed) + lobbyServerURI + decode(-921212201, -921219123, seed) + socketPath)
        }
      }
    }
    catch (e: Throwable) {
      // Cancellation is rethrown so the coroutine still cancels; any other failure is only logged,
      // so the startup activity itself never fails.
      if (e is CancellationException) throw e
      log.error(decode(-921212184, -921237402, seed) + e.message, e)
    }
  }
}
