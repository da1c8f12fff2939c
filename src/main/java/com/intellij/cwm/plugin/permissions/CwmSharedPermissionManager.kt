package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** What a guest may do in the shared project. */
enum class CwmPermissionModel { READ_ONLY, FULL_ACCESS }

/**
 * E.g. READ_ONLY gives "read_only", as in the lifecycle log's permissions field.
 */
fun CwmPermissionModel.toStatisticsData() = name.lowercase()

/** The guests' permissions in the project; a guest starts read-only. */
class CwmSharedPermissionManager {
  private val models = ConcurrentHashMap<ClientId, CwmPermissionModel>()

  // The first query for a client stores READ_ONLY. Later queries return whatever is stored, and
  // one value is kept even if first queries race.
  fun getClientPermissionModel(session: ClientProjectSession): CwmPermissionModel =
    models.getOrPut(session.clientId) { CwmPermissionModel.READ_ONLY }

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}
