// Stand-in for the IDE's usage statistics of shared sessions: records each event and logs it.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType
import java.util.concurrent.CopyOnWriteArrayList

class CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    val events = CopyOnWriteArrayList<String>()

    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guests: Int, permissions: String, transportType: TransportType,
                            isRemoteDevHost: Boolean) =
      record("guest.connected session=$sessionId client=${clientId.value} guests=$guests permissions=$permissions " +
             "transport=$transportType remoteDevHost=$isRemoteDevHost")

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guests: Int, durationMinutes: Int) =
      record("guest.disconnected session=$sessionId client=${clientId.value} guests=$guests minutes=$durationMinutes")

    private fun record(event: String) {
      events += event
      Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java).info(event)
    }
  }
}
