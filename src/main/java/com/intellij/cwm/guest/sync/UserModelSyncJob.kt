package com.intellij.cwm.guest.sync

import com.intellij.cwm.guest.session.SessionClient
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RdUserModel
import kotlinx.coroutines.CoroutineScope

// Disconnects the guest client (debug mode only), logs the disconnect and notifies the project's session service.
internal class UserModelSyncJob(
  private val service: GuestSessionService,
  private val context: SessionClient,
  private val timestamp: Long,
  private val userName: String,
  private val flags: Int,
  private val model: RdUserModel?,
  private val sessionId: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val isDebug = GuestSessionService.isDebugMode()
    if (isDebug) {
      GuestSessionService.disconnectGuestStatic(service, context, timestamp, userName)
    }
    GuestSessionService.logGuestDisconnectedStatic(service, timestamp, flags, model, sessionId)
    val project = GuestSessionService.getClientSession(service).project
    if (isDebug) {
      val sessionService = project.service<SessionService>()
      sessionService.logDisconnected()
    }
  }
}
