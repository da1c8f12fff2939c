/*
 * A project service that hands the application-wide backend connection manager to callers under
 * the guest session's SessionClient alias, so it holds no state of its own.
 */
package com.intellij.cwm.backend.guest.connection

import com.intellij.cwm.guest.session.SessionClient
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.BackendConnectionManager

/** The project's way to the guests' connections. */
class GuestConnectionService {
  fun connectionManager(): SessionClient = BackendConnectionManager.getInstance()

  companion object {
    fun getInstance(project: Project): GuestConnectionService = project.service()
  }
}
