/*
 * Tracks one guest's collaboration session on the host side. startGuestSession captures the
 * session id, the split connection, its settings and the host callbacks, then launches
 * SessionStarter. reportSessionDuration later measures elapsed time and launches UserModelSyncJob.
 * Those jobs reach the private connect, disconnect and logging methods through companion
 * accessors; these methods send notifications to the host callbacks and lifecycle events to the
 * usage collector. One companion flag gates reporting for every instance. startGuestSession must
 * run before reportSessionDuration, which dereferences the stored connection.
 */
package com.intellij.cwm.guest.sync

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.callbacks.HostCallbacks
import com.intellij.cwm.backend.callbacks.PeerMonikers
import com.intellij.cwm.backend.guest.connection.GuestConnectionService
import com.intellij.cwm.backend.guest.join.HostJoinLinkData
import com.intellij.cwm.backend.guest.join.JoinFlags
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ConnectionLostState
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.client.HandshakeConnection
import com.intellij.platform.split.connection.impl.transport.settings.ConnectionSettings
import com.jetbrains.codeWithMe.model.CallSiteTable
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.peer.PeerIdentity
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.BackendConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.cancellation.CancellationException

class GuestSessionService(private val clientSession: ClientProjectSession,
                          private val coroutineScope: CoroutineScope) : LifetimedService() {
  /**
   * Host callbacks taken from the join link data; this stays null when reporting is off or the
   * link data is not HostJoinLinkData, and both notify methods then return without calling the
   * host.
   */
  private var hostHandler: HostCallbacks? = null
  /**
   * Session id copied from the join link manager at start; reportSessionDuration hands it to the
   * disconnect job and stops with an error if it is still null.
   */
  private var currentSessionId: String? = null
  /**
   * Connection captured at start; reportSessionDuration reads its state and disconnectGuest reads
   * its handshake from here, not from a fresh lookup.
   */
  private var connection: SplitConnection? = null
  /**
   * Settings are kept only when reporting was enabled at start; disconnectGuest and
   * logGuestConnected both depend on this capture.
   */
  var connectionSettings: ConnectionSettings? = null
  private var connectionStartMillis: Long

  /**
   * reportSessionDuration subtracts this reading from its own end reading, so the duration counts
   * from construction unless setConnectionStartMillis replaces the value.
   */
  init {
    // The start time is read through a reflectively resolved call
    val arguments = CallSiteTable.arguments()
    val method = CallSiteTable.method(-5394074143523690391L, 125458406749352L)
    connectionStartMillis = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // The wrapper from reflection is dropped so callers see the exception the invoked method
      // actually threw.
      throw e.targetException
    }
  }

  fun startGuestSession() {
    val stringKey = 129296238269138L
    val connectionManager = GuestConnectionService.getInstance(clientSession.project).connectionManager()
    val isReportingEnabled = isReportingEnabled()
    val clientConnection = connectionManager.clientConnections()
      .forClient(clientSession.clientId)

    val joinLinkManager = BackendJoinLinkManager.getInstance(clientSession.project)

    currentSessionId = joinLinkManager.currentSessionId

    connection = clientConnection.transport().connection()

    // When reporting is off the settings are left null, so a later disconnectGuest would log an
    // error if reporting were turned back on.
    connectionSettings = connection?.takeIf { isReportingEnabled }?.settings()

    val joinLinkData = joinLinkManager.joinLinkData
    // With reporting on, a non-matching type yields null through the safe cast; with it off, the
    // plain cast passes null through but throws ClassCastException on any other type.
    val hostJoinLinkData = if (isReportingEnabled) joinLinkData as? HostJoinLinkData else joinLinkData as HostJoinLinkData?
    hostHandler = hostJoinLinkData?.callbacksProvider()?.callbacks()?.takeIf { isReportingEnabled }

    // A missing handler is reported as an error only in a packaged product, not when running from
    // sources or in an integration test.
    if (isReportingEnabled &&
        hostHandler == null &&
        (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest())) {
      LOG.error(decode(-542785540, 542791814, stringKey.toInt()))
    }

    // The starter runs on the IO dispatcher in the service's coroutine scope, so startGuestSession
    // returns without waiting for it.
    coroutineScope.launch(Dispatchers.IO, block = SessionStarter(this, connectionManager))

    if (JoinFlags.current() != 0) return
    updateReportingEnabled(!isReportingEnabled)
  }

  fun reportSessionDuration() {
    val stringKey = 72068023003341L
    val isReportingDisabled = isReportingDisabled()
    val connectionManager = GuestConnectionService.getInstance(clientSession.project).connectionManager()

    // This throws if startGuestSession has not stored a connection yet. A lost connection selects
    // the first reason string and any other state selects the second.
    val connectionLost = connection!!.state().value is ConnectionLostState
    val disconnectReason = if (connectionLost) decode(1528219106, -1528220870, stringKey.toInt())
    else decode(1528219109, -1528228068, stringKey.toInt())

    // The end time is read through a reflectively resolved call
    val arguments = CallSiteTable.arguments()
    val method = CallSiteTable.method(2972751460959990796L, stringKey)
    val endTime = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // For example, a start reading of 1000000 and an end reading of 1000500 give a duration of 500
    // ms.
    val connectionDurationInMillis = endTime - connectionStartMillis

    // If getService returns null, serviceNotFoundError is called in place of a service instance.
    val sessionService = (if (isReportingDisabled) null else clientSession.project.getService(SessionService::class.java))
                         ?: serviceNotFoundError(clientSession.project, SessionService::class.java)
    // The guest count and user model are read now, before the job is launched, so the job works
    // with the values from the time of this call.
    val currentGuests = sessionService.guestCount()

    val userModel = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)

    val sessionId = currentSessionId
    // The disabled check comes before the session id check, so no error is logged when reporting
    // is off.
    if (isReportingDisabled) return
    if (sessionId == null) {
      LOG.error(decode(1528219108, -1528204772, stringKey.toInt()))
      return
    }
    // The background child job receives every captured value, including the reason chosen from the
    // connection state.
    coroutineScope.launchChildBackground(UserModelSyncJob(this, connectionManager, connectionDurationInMillis, disconnectReason,
                                                          currentGuests, userModel, sessionId))
  }

  private suspend fun connectGuest(connectionManager: BackendConnectionManager) {
    val stringKey = 61043198025502L
    val isReportingEnabled = isReportingEnabled()
    try {
      val clientConnection = connectionManager.clientConnections().forClient(clientSession.clientId)
      val connection = clientConnection.transport().connection()

      // The settings are read before the reporting check, so a failing lookup is still caught and
      // logged as a warning even when reporting is off.
      val connectionSetting = connection.settings()
      if (!isReportingEnabled) return
      if (connectionSetting == null) {
        LOG.error(decode(1172156987, 1172167135, stringKey.toInt()))
        return
      }

      // A peer identity exists only when the connection is a HandshakeConnection whose handshake
      // yields a PeerIdentity. Otherwise the moniker and user subject stay null and are passed on
      // as null.
      val peerIdentity = (connection as? HandshakeConnection)?.handshake()?.peerIdentity() as? PeerIdentity
      val clientMoniker = peerIdentity?.let { PeerMonikers.monikerOf(it) }
      val userSubject = peerIdentity?.userSubject()

      val connectedClientInfo = connectionManager.clientInfo(connectionSetting)
      val transportType = connectionSetting.transportType()
      notifyGuestConnected(transportType, connectedClientInfo.anonymizedInstallId(), clientMoniker, userSubject)
    }
    catch (e: Throwable) {
      // Cancellation is rethrown so the coroutine can stop; every other failure is only logged
      // with its message appended.
      if (e is CancellationException) throw e
      LOG.warn(decode(1172156984, -1172170950, stringKey.toInt()) + e.message, e)
    }
  }

  private suspend fun disconnectGuest(connectionManager: BackendConnectionManager, connectionDurationInMillis: Long,
                                      disconnectReason: String) {
    val stringKey = 29735235860831L
    val isReportingEnabled = isReportingEnabled()
    try {
      // Unlike connectGuest, this reads the settings and connection stored at start, so it still
      // has them after the live connection is gone.
      val connectionSetting = this.connectionSettings
      if (!isReportingEnabled) return
      if (connectionSetting == null) {
        LOG.error(decode(-1177267083, 1177275673, stringKey.toInt()))
        return
      }

      val peerIdentity = (this.connection as? HandshakeConnection)?.handshake()?.peerIdentity() as? PeerIdentity
      val clientMoniker = peerIdentity?.let { PeerMonikers.monikerOf(it) }
      val userSubject = peerIdentity?.userSubject()

      val connectedClientInfo = connectionManager.clientInfo(connectionSetting)
      val transportType = connectionSetting.transportType()
      notifyGuestDisconnected(transportType, connectedClientInfo.anonymizedInstallId(), connectionDurationInMillis,
                              clientMoniker, disconnectReason, userSubject)
    }
    catch (e: Throwable) {
      if (e is CancellationException) throw e
      LOG.warn(decode(-1177267084, -1177260732, stringKey.toInt()) + e.message, e)
    }
  }

  private fun logGuestConnected() {
    val stringKey = 27782393733569L
    try {
      // Counts every guest session currently open on the project.
      val numberOfConnections = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
      val permissionModel = CwmSharedPermissionManager.getInstance(clientSession.project)
        .getClientPermissionModel(clientSession)
      // A null session id or missing settings throws inside the try, and the catch turns that into
      // a warning instead of a failed call.
      val sessionGuid = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(sessionGuid,
                                                                                       clientSession.clientId,
                                                                                       numberOfConnections,
                                                                                       permissionModel.toStatisticsData(),
                                                                                       connectionSettings!!.transportType(),
                                                                                       AppMode.isRemoteDevHost())
    } catch (e: Throwable) {
      LOG.warn(decode(1749699809, 1749682224, stringKey.toInt()) + e.message, e)
    }
  }

  private fun logGuestDisconnected(connectionDurationInMillis: Long, numberOfConnections: Int, peerUserModel: RdUserModel, sessionId: String) {
    val stringKey = 33240263251874L
    try {
      // Integer division truncates; for example 150000 ms is 150 s, which becomes 2 minutes.
      val connectionDurationInMinutes = (connectionDurationInMillis / 1000 / 60).toInt()
      // The client id is rebuilt from the peer user model rather than taken from this service's
      // session.
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId,
                                                                                          ClientId(peerUserModel.userId.clientIdValue),
                                                                                          numberOfConnections,
                                                                                          connectionDurationInMinutes)
    }
    catch (e: Throwable) {
      LOG.warn(decode(-1511343485, 1511343022, stringKey.toInt()) + e.message, e)
    }
  }

  private suspend fun notifyGuestConnected(transportType: TransportType, clientAnonymizedInstallId: String, connectedClientMoniker: String?,
                                           connectedUserSubject: String?) {
    val stringKey = 123276400298689L
    // The flag is checked again here because it can change between the connect path and this call.
    if (isReportingDisabled()) return
    if (hostHandler == null) {
      if (!PluginManagerCore.isRunningFromSources() &&
          !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decode(2045994979, -2045991489, stringKey.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3)
    {
      // The handler field is read again inside the retried block, after the null check above.
      hostHandler!!.onGuestConnected(transportKind(transportType), clientAnonymizedInstallId, connectedClientMoniker,
                                     connectedUserSubject)
    }
  }

  private suspend fun notifyGuestDisconnected(transportType: TransportType,
                                              clientAnonymizedInstallId: String,
                                              clientConnectionDurationInMillis: Long,
                                              disconnectedClientMoniker: String?,
                                              disconnectReason: String,
                                              disconnectedUserSubject: String?) {
    val stringKey = 110951144032098L
    if (isReportingDisabled()) return
    if (hostHandler == null) {
      if (!PluginManagerCore.isRunningFromSources() &&
          !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decode(746121793, -746102319, stringKey.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3) {
      // The transport enters the callback by its enum name, followed by the duration in
      // milliseconds and the reason string chosen in reportSessionDuration.
      hostHandler!!.onGuestDisconnected(transportKind(transportType),
                                        clientConnectionDurationInMillis,
                                        disconnectReason,
                                        clientAnonymizedInstallId, disconnectedClientMoniker,
                                        disconnectedUserSubject)
    }
  }

  companion object {
    /**
     * Shared by all instances through the companion, so toggling it affects every guest session in
     * the process.
     */
    private var isReportingEnabled: Boolean = true

    // Encoded string table and its decoding state
    private val ENCODED_STRINGS: Array<String?>
    /**
     * A lazily filled cache with one slot for each entry of ENCODED_STRINGS; decode fills a slot
     * on first use.
     */
    private val DECODED_STRINGS: Array<String?>
    private val SEGMENT_MASKS = intArrayOf(91, 125, 22, 15, 49, 117, 21)
    /**
     * Holds 256 entries, so decode can index it with any low byte of a character.
     */
    private val KEY_TABLE = intArrayOf(
      171, 27, 22, 88, 227, 254, 232, 85, 141, 100, 89, 166, 244, 33, 205, 188,
      59, 114, 157, 63, 2, 218, 142, 247, 35, 129, 169, 1, 76, 235, 61, 109,
      79, 31, 107, 230, 180, 94, 241, 108, 46, 60, 52, 160, 68, 249, 165, 217,
      77, 181, 5, 234, 113, 117, 151, 90, 148, 3, 200, 40, 214, 4, 41, 122,
      110, 83, 246, 106, 145, 58, 196, 134, 56, 125, 7, 237, 204, 18, 69, 0,
      53, 15, 163, 130, 255, 213, 127, 23, 138, 51, 228, 30, 175, 193, 47, 185,
      70, 82, 87, 226, 131, 236, 96, 225, 245, 48, 118, 120, 243, 219, 86, 161,
      62, 103, 91, 116, 123, 12, 44, 19, 124, 206, 211, 182, 164, 221, 78, 156,
      36, 191, 133, 67, 220, 183, 144, 99, 42, 93, 147, 173, 132, 242, 45, 158,
      140, 34, 149, 209, 39, 207, 250, 189, 28, 13, 21, 8, 16, 146, 17, 222,
      38, 66, 55, 252, 121, 11, 135, 253, 238, 153, 187, 95, 50, 178, 231, 170,
      194, 9, 172, 104, 137, 177, 6, 215, 176, 190, 81, 84, 119, 112, 54, 197,
      20, 233, 155, 212, 26, 10, 159, 184, 92, 240, 25, 239, 201, 29, 210, 73,
      128, 75, 198, 195, 143, 229, 154, 203, 162, 64, 167, 115, 72, 37, 223, 152,
      65, 199, 49, 57, 174, 168, 80, 179, 136, 150, 24, 71, 98, 101, 208, 105,
      216, 126, 14, 74, 111, 32, 139, 202, 102, 224, 97, 43, 251, 192, 186, 248)

    init {
      // Both encoded parts are split into length-prefixed segments
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var encoded = ""
      var segmentLength = 14
      var position = -1
      var key = 61
      var lastPart = false
      // The position starts at -1 so the increment below lands on the first character of each
      // segment.
      while (position + 1 < encoded.length) {
        position++
        val chars = encoded.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the part's key combined with a mask that cycles every
          // seven characters; for example, index 9 uses mask slot 9 % 7 = 2.
          chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        // After a segment, the character just past it gives the length of the next one.
        position += segmentLength
        if (position < encoded.length) {
          segmentLength = encoded[position].code
          continue
        }
        // Once the first part is used up, parsing switches to the second part with its own
        // starting length and key; after the second part the loop ends.
        if (lastPart) break
        encoded = ""
        segmentLength = 71
        position = -1
        key = 38
        lastPart = true
      }
      ENCODED_STRINGS = strings
      DECODED_STRINGS = arrayOfNulls(17)
    }

    private val LOG = Logger.getInstance(GuestSessionService::class.java)

    @JvmStatic
    fun updateReportingEnabled(value: Boolean) {
      // The value is written without synchronization and read by every instance's checks.
      isReportingEnabled = value
    }

    @JvmStatic
    fun isReportingDisabled() = !isReportingEnabled

    @JvmStatic
    fun isReportingEnabled() = isReportingEnabled

    /**
     * Sends the enum constant's name to the host callbacks.
     */
    private fun transportKind(type: TransportType): String = type.name

    // Accessors of the private members that SessionStarter and UserModelSyncJob run
    internal fun triggerLogGuestConnected(service: GuestSessionService) = service.logGuestConnected()
    internal suspend fun connectGuestStatic(service: GuestSessionService, connectionManager: BackendConnectionManager) =
      service.connectGuest(connectionManager)
    internal fun setConnectionStartMillis(service: GuestSessionService, millis: Long) { service.connectionStartMillis = millis }
    internal fun getClientSession(service: GuestSessionService) = service.clientSession
    internal suspend fun disconnectGuestStatic(service: GuestSessionService, connectionManager: BackendConnectionManager,
                                               durationMillis: Long, reason: String) =
      service.disconnectGuest(connectionManager, durationMillis, reason)
    /**
     * A null user model skips the disconnect log and makes this return null.
     */
    internal fun logGuestDisconnectedStatic(service: GuestSessionService, durationMillis: Long, guests: Int, model: RdUserModel?,
                                            sessionId: String) = model?.let { service.logGuestDisconnected(durationMillis, guests, it, sessionId) }

    private fun decode(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR a fixed constant, and it must fall below
      // 17 to index the tables.
      val slot = (index xor key xor 0xffffed2c.toInt()) and 0xffff
      if (DECODED_STRINGS[slot] == null) {
        // A slot with no encoded entry returns at once and nothing is cached.
        val chars = ENCODED_STRINGS[slot]?.toCharArray() ?: return ""
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // A negative difference wraps into 0..255; for example, a low byte of 10 and a shift of
        // 200 give 10 - 200 + 256 = 66.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits within eight bits and then mixed with the
            // decoded character, so each later character depends on all earlier ones at the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded text is interned and cached, so later calls for the same slot skip decoding.
        DECODED_STRINGS[slot] = String(chars).intern()
      }
      return DECODED_STRINGS[slot]!!
    }
  }
}
