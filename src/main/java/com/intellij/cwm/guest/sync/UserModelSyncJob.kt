/*
 * Runs as a suspend function over a coroutine scope it does not use. One read of the reporting
 * flag gates both the client disconnect and the session service notification. The disconnect log
 * entry, with duration, guest count, optional user model and session id, is written in every case.
 */
package com.intellij.cwm.guest.sync

import com.intellij.cwm.guest.session.SessionClient
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RdUserModel
import kotlinx.coroutines.CoroutineScope

// Disconnects the guest client (while guests are reported), logs the disconnect and notifies the project's session service.
internal class UserModelSyncJob(
  private val service: GuestSessionService,
  private val connectionManager: SessionClient,
  private val connectionDurationInMillis: Long,
  private val disconnectReason: String,
  private val currentGuests: Int,
  private val userModel: RdUserModel?,
  private val sessionId: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val isReportingEnabled = GuestSessionService.isReportingEnabled()
    if (isReportingEnabled) {
      GuestSessionService.disconnectGuestStatic(service, connectionManager, connectionDurationInMillis, disconnectReason)
    }
    // Runs whether or not reporting is enabled, and passes a null userModel through unchanged.
    GuestSessionService.logGuestDisconnectedStatic(service, connectionDurationInMillis, currentGuests, userModel, sessionId)
    val project = GuestSessionService.getClientSession(service).project
    if (isReportingEnabled) {
      val sessionService = project.service<SessionService>()
      sessionService.logDisconnected()
    }
  }
}
