// Stand-in for the IDE's client sessions: each guest connected to a project has a client project session,
// which holds that guest's per-client services and their coroutine scope.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId, val kind: ClientKind) : ComponentManager("projectService", "guest") {
  /** Waits until the work that the session's services launched has ended. */
  fun awaitBackgroundWork() = runBlocking {
    while (true) coroutineScope.coroutineContext.job.children.toList().ifEmpty { return@runBlocking }.joinAll()
  }

  override fun toString() = "session of ${clientId.value} in $project"
}

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    sessions.filter { it.project == project && it.kind == kind }

  fun openSession(project: Project, clientId: ClientId, kind: ClientKind) = ClientProjectSession(project, clientId, kind).also { sessions += it }

  fun closeSession(session: ClientProjectSession) {
    session.awaitBackgroundWork()
    sessions -= session
    session.coroutineScope.cancel()
  }
}
