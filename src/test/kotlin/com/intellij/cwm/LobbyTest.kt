/*
 * Exercises LobbyController against real loopback sockets. It covers a startup activity that
 * leaves no transport, a lobby URI that follows the settings, a direct TCP connection, fallback to
 * TURN for a peer that only speaks UDP, and the two ways a TURN attempt fails. Each connection
 * test joins start's job and then checks the shared ConnectionState.
 */
package com.intellij.cwm

import com.intellij.cwm.connection.core.ClientSettings
import com.intellij.cwm.connection.core.ConnectionContext
import com.intellij.cwm.connection.turn.ConnectionState
import com.intellij.cwm.connection.turn.LobbyController
import com.intellij.cwm.connection.turn.TurnConnectAction
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.H.z
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.codeWithMe.model.ConnectionParameters
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class LobbyTest {
  /**
   * start always dials the loopback address, so the peers bind there too.
   */
  private val loopback = InetAddress.getLoopbackAddress()

  /**
   * The 10-second bound makes a configuration that never leaves Loading fail the test instead of
   * hanging it.
   */
  private fun LobbyController.awaitUri() = lobbyServerUri().toCompletableFuture().get(10, TimeUnit.SECONDS)

  @Test
  fun `the startup activity runs on project open and, its property names hidden, starts no connection`() {
    val project = Project("startup")
    runBlocking { project.runStartupActivities() }
    // A null transport means no connection attempt has succeeded.
    assertNull(LobbyController.getInstance(project).state.transportType)
  }

  @Test
  fun `the lobby server URI follows the settings`() {
    val controller = LobbyController.getInstance(Project("uri"))
    assertEquals(URI(CodeWithMeSystemSettings.DEFAULT_LOBBY_URL), controller.awaitUri())
    // The setter re-reads the configuration at once, so the next await returns the new URI.
    service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL("https://lobby.test.example/x"))
    assertEquals(URI("https://lobby.test.example/x"), controller.awaitUri())
  }

  @Test
  fun `start connects directly to a TCP peer`() {
    // Port 0 picks a free port; a backlog of 1 is enough for the one connection.
    ServerSocket(0, 1, loopback).use { peer ->
      val controller = LobbyController.getInstance(Project("direct"))
      // Joining waits for the whole attempt; the connection then waits in the backlog until the
      // accept below.
      runBlocking { controller.start("token", peer.localPort).join() }
      // A timeout makes a missing connection fail the test rather than block it.
      peer.soTimeout = 5_000
      peer.accept().close()
      assertEquals(TransportType.DIRECT, controller.state.transportType)
      assertTrue(controller.state.session!!.isOpen)
    }
  }

  @Test
  fun `start goes through TURN to a UDP-only peer that answers`() {
    // With no TCP listener on that port the direct connect fails, and start falls back to TURN.
    DatagramSocket(0, loopback).use { peer ->
      peer.soTimeout = 5_000
      val received = CompletableFuture<String>()
      // The peer reads the token and answers with one byte, which is what connectThroughTurn's
      // receive waits for.
      thread {
        val packet = DatagramPacket(ByteArray(256), 256)
        peer.receive(packet)
        // Only packet.length bytes of the 256-byte buffer are decoded.
        received.complete(String(packet.data, 0, packet.length))
        peer.send(DatagramPacket(byteArrayOf(1), 1, packet.socketAddress))
      }
      val controller = LobbyController.getInstance(Project("turn"))
      runBlocking { controller.start("access-token", peer.localPort).join() }
      assertEquals("access-token", received.get(5, TimeUnit.SECONDS))
      assertEquals(TransportType.TURN, controller.state.transportType)
      assertTrue(controller.state.session!!.isOpen)
    }
  }

  @Test
  fun `the TURN attempt fails without a client, and when the peer does not answer in time`() {
    DatagramSocket(0, loopback).use { peer ->
      val project = Project("silent")
      val state = ConnectionState()
      val turnClientRef = Ref.ObjectRef<TurnClient?>()
      val socketRef = Ref.ObjectRef<DatagramSocketWrapper?>()
      val lifetime = LifetimeDefinition()
      // ClientSettings(200) gives a 200 ms receive timeout; the listener does nothing, and both
      // refs are still empty.
      val turnConnect = TurnConnectAction(LobbyController.getInstance(project), lifetime, state, ClientSettings(200), {},
                                          ConnectionContext(project), turnClientRef, ConnectionParameters("token"), lazy { z() }, socketRef)
      val address = InetSocketAddress(loopback, peer.localPort)
      // With the refs empty, the null checks throw IllegalStateException.
      assertThrows<IllegalStateException> { runBlocking { turnConnect(lifetime, address) } }

      socketRef.element = DatagramSocketWrapper()
      turnClientRef.element = TurnClient(socketRef.element!!)
      // The peer never reads or answers, so the receive times out after 200 ms.
      assertThrows<SocketTimeoutException> { runBlocking { turnConnect(lifetime, address) } }
      // The transport stays null because it is set only after an answer.
      assertNull(state.transportType)
      // Ending the lifetime releases what the attempts bound to it.
      lifetime.terminate()
    }
  }
}
