package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel

/** The users of the project's shared session. */
class FollowMeManager(private val project: Project) {
  /** The user model of a guest that has a session in the project, else null. */
  fun getUser(clientId: ClientId): RdUserModel? =
    ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST)
      .firstOrNull { it.clientId == clientId }
      ?.let { RdUserModel(RdUserId(it.clientId.value)) }

  companion object {
    /**
     * One instance per project, so getUser searches only that project's sessions. Only GUEST
     * sessions are listed.
     */
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
