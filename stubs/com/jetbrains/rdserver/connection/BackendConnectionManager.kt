// Stand-in for the host's connection manager: it holds each guest client's connection and the client's info.
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.transport.settings.ConnectionSettings
import java.util.concurrent.ConcurrentHashMap

class ConnectedClientInfo(private val anonymizedInstallId: String) {
  fun anonymizedInstallId() = anonymizedInstallId
}

class ClientConnection(private val connection: SplitConnection) {
  fun transport() = this
  fun connection() = connection
}

class ClientConnections {
  private val connections = ConcurrentHashMap<ClientId, ClientConnection>()

  fun forClient(clientId: ClientId) = connections[clientId] ?: error("No connection of client ${clientId.value}")

  internal fun put(clientId: ClientId, connection: SplitConnection) = connections.put(clientId, ClientConnection(connection))
}

class BackendConnectionManager {
  private val connections = ClientConnections()
  private val clientInfos = ConcurrentHashMap<ConnectionSettings, ConnectedClientInfo>()

  fun clientConnections() = connections

  fun clientInfo(settings: ConnectionSettings) = clientInfos[settings] ?: error("No client is connected with $settings")

  /** Takes a guest client's new connection, as the host does when the client connects. */
  fun openConnection(clientId: ClientId, connection: SplitConnection, info: ConnectedClientInfo) {
    connection.settings()?.let { clientInfos[it] = info }
    connections.put(clientId, connection)
  }

  companion object {
    private val instance = BackendConnectionManager()
    fun getInstance() = instance
  }
}
