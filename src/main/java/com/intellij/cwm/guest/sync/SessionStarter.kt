/*
 * Runs as a suspend function over a coroutine scope it does not use. One read of the reporting
 * flag gates both the guest connect calls and the session service start. The connection start
 * time, fetched through a reflective call, is stored in every case.
 */
package com.intellij.cwm.guest.sync

import com.intellij.cwm.guest.session.SessionClient
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.CallSiteTable
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope

// Connects the guest client, records the connection start time and starts the project's session service.
internal class SessionStarter(
  private val service: GuestSessionService,
  private val connectionManager: SessionClient,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Read once, so the connect step and the service start always agree on the same value.
    val isReportingDisabled = GuestSessionService.isReportingDisabled()
    if (!isReportingDisabled) {
      GuestSessionService.triggerLogGuestConnected(service)
      GuestSessionService.connectGuestStatic(service, connectionManager)
    }
    val now = try {
      CallSiteTable.arguments().let { args ->
        CallSiteTable.method(-5281547962059150343L, 61723807889208L).invoke(null, *args)
      } as Long
    } catch (e: InvocationTargetException) {
      // Rethrows the invoked method's own exception, so callers see it instead of the reflection
      // wrapper.
      throw e.targetException
    }
    // Stored even when reporting is disabled.
    GuestSessionService.setConnectionStartMillis(service, now)
    val project = GuestSessionService.getClientSession(service).project
    if (!isReportingDisabled) {
      val sessionService = project.service<SessionService>()
      sessionService.start()
    }
  }
}
