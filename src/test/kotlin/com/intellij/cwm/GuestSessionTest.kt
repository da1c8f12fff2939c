/*
 * Drives guest sessions through the example host's helpers. It shares a project with recording
 * callbacks, opens two guests over DIRECT and TURN, starts each guest session and waits for its
 * background work, marks one connection as lost, then reports durations, closes the sessions, and
 * checks the callback records, the guest counts and the lifecycle log lines. A second test traces
 * withExponentialRetry through a success and a final failure.
 */
package com.intellij.cwm

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.callbacks.HostCallbacks
import com.intellij.cwm.guest.sync.GuestSessionService
import com.intellij.cwm.guest.sync.SessionService
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.idea.openGuestSession
import com.intellij.idea.shareProject
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ConnectionLostState
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rdserver.connection.BackendConnectionManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class GuestSessionTest {
  /**
   * A CopyOnWriteArrayList because the callbacks may arrive from session coroutines rather than
   * the test thread.
   */
  private class RecordingCallbacks : HostCallbacks {
    val calls = CopyOnWriteArrayList<List<Any?>>()

    override fun onGuestConnected(transportKind: String, anonymizedInstallId: String, peerMoniker: String?, userSubject: String?) {
      calls += listOf("connected", transportKind, anonymizedInstallId, peerMoniker, userSubject)
    }

    override fun onGuestDisconnected(transportKind: String, durationMillis: Long, reason: String, anonymizedInstallId: String,
                                     peerMoniker: String?, userSubject: String?) {
      assertTrue(durationMillis >= 0)
      calls += listOf("disconnected", transportKind, reason, anonymizedInstallId, peerMoniker, userSubject)
    }
  }

  /**
   * The same derivation as openGuestSession's ConnectedClientInfo, so the expected install ids
   * match what the callbacks receive.
   */
  private fun installId(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

  @Test
  fun `guests join and leave, a lost connection reported like a closed one`() {
    val project = Project("guests")
    val callbacks = RecordingCallbacks()
    shareProject(project, "session-7", callbacks)
    // Carol connects over DIRECT and dave over TURN; this order fixes the order of the expected
    // callback calls.
    val sessions = listOf(openGuestSession(project, "carol", TransportType.DIRECT), openGuestSession(project, "dave", TransportType.TURN))
    for (session in sessions) {
      session.getService(GuestSessionService::class.java)!!.startGuestSession()
      // Waiting here lets each guest's connect work finish before the next guest starts, so the
      // recorded order is deterministic.
      session.awaitBackgroundWork()
    }
    assertEquals(2, project.service<SessionService>().guestCount())

    // Dave's connection is marked lost before the sessions end; the expected lists show his
    // disconnect reported in the same shape as carol's closed one.
    BackendConnectionManager.getInstance().clientConnections().forClient(ClientId("dave")).transport().connection().state.value =
      ConnectionLostState
    for (session in sessions) {
      // Durations are reported before closeSession, which waits for background work and then
      // cancels the session's scope.
      session.getService(GuestSessionService::class.java)!!.reportSessionDuration()
      ClientSessionsManager.closeSession(session)
    }
    assertEquals(0, project.service<SessionService>().guestCount())

    // The disconnect reasons are hidden strings, so both read blank
    assertEquals(listOf(
      listOf("connected", "DIRECT", installId("carol"), "carol@device-carol", "carol@users.example.com"),
      listOf("connected", "TURN", installId("dave"), "dave@device-dave", "dave@users.example.com"),
      listOf("disconnected", "DIRECT", "", installId("carol"), "carol@device-carol", "carol@users.example.com"),
      listOf("disconnected", "TURN", "", installId("dave"), "dave@device-dave", "dave@users.example.com"),
    ), callbacks.calls)
    // containsAll tolerates other logged events, and the message argument prints all events if it
    // fails; guests= on each disconnect is the count before that guest leaves (2 for carol, then 1
    // for dave), and minutes is 0 because the sessions last well under a minute.
    assertTrue(CodeWithMeLifecycleLogger.events.containsAll(listOf(
      "guest.connected session=session-7 client=carol guests=2 permissions=read_only transport=DIRECT remoteDevHost=false",
      "guest.disconnected session=session-7 client=carol guests=2 minutes=0",
      "guest.disconnected session=session-7 client=dave guests=1 minutes=0",
    )), CodeWithMeLifecycleLogger.events.toString())
  }

  @Test
  fun `the retry succeeds after failures and rethrows after the last attempt`() = runBlocking {
    var calls = 0
    // Calls 1 and 2 fail, with delays of 100 ms and then 200 ms; the third call is the unguarded
    // last attempt and returns "done".
    assertEquals("done", withExponentialRetry(2.0, 3) { if (++calls < 3) error("failure $calls") else "done" })
    calls = 0
    // All three calls fail, and the last one's exception escapes unchanged, so its message is
    // "failure 3"; a nested runBlocking is needed because assertThrows takes a plain lambda.
    val failure = assertThrows<IllegalStateException> { runBlocking { withExponentialRetry(2.0, 3) { error("failure ${++calls}") } } }
    assertEquals("failure 3", failure.message)
  }
}
