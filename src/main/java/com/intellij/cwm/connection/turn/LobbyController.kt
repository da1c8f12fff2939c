/*
 * Connects a project to a peer on the loopback address and records the outcome in a shared
 * ConnectionState. start first tries a direct socket connect and, only on an IOException, builds a
 * TurnConnectAction from this controller, the state, the listener and two refs, then fills the
 * refs and runs it. Either way it then opens a session over the attempt's lifetime.
 * connectThroughTurn sends the access token and waits for the peer's answer before it marks the
 * transport as TURN. Every state change goes to a listener that only logs. lobbyServerUri waits
 * for the system settings to finish loading and accepts only a public configuration.
 */
package com.intellij.cwm.connection.turn

import com.intellij.cwm.connection.core.ClientSettings
import com.intellij.cwm.connection.core.ConnectionContext
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.H.z
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.transport.session.Session
import com.intellij.platform.split.connection.impl.transport.session.SessionConnector
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.codeWithMe.model.ConnectionParameters
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletionStage
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/** Where the lobby connection stands: its transport, once connected, its session, once open, or why it failed. */
internal class ConnectionState {
  /**
   * Volatile because start writes these fields on an IO thread while callers, such as the tests,
   * read them from their own threads; transportType stays null until some path succeeds.
   */
  @Volatile var transportType: TransportType? = null
  @Volatile var session: Session? = null
  @Volatile var failure: Throwable? = null
}

internal fun interface ConnectionListener {
  fun stateChanged(state: ConnectionState)
}

/** Connects the project to its lobby peer on this machine: directly, else through TURN. */
class LobbyController(private val project: Project, private val coroutineScope: CoroutineScope) {
  internal val state = ConnectionState()
  /**
   * The listener only logs, and it reads the state when called, so each log line shows the fields
   * as they are at that moment.
   */
  private val listener = ConnectionListener {
    LOG.info("Lobby connection of ${project.name}: transport ${it.transportType}, session open ${it.session?.isOpen == true}" +
             (it.failure?.let { failure -> ", failed: ${failure.message}" } ?: ""))
  }

  /**
   * Returns the launched job, which callers join to wait for the attempt; failures end up in
   * state.failure rather than being thrown, and only cancellation escapes.
   */
  fun start(accessToken: String, port: Int): Job = coroutineScope.launch(Dispatchers.IO) {
    val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    // One lifetime for the whole attempt: the session connector is bound to it, and it is
    // terminated if anything fails.
    val lifetimeDefinition = LifetimeDefinition()
    val connectionParams = ConnectionParameters(accessToken)
    try {
      try {
        // Only an IOException, for example when nothing listens on that TCP port, switches to
        // TURN; any other exception goes straight to the outer catch.
        SocketConnectLambda()(lifetimeDefinition, address)
        state.transportType = TransportType.DIRECT
      }
      catch (e: IOException) {
        LOG.info("No direct connection to $address (${e.message}), connecting through TURN")
        // The refs exist before the socket and client do, and are filled only after the action is
        // built but before it runs; if they are empty when it runs, connectThroughTurn's null
        // checks fail.
        val turnClientRef = Ref.ObjectRef<TurnClient?>()
        val socketRef = Ref.ObjectRef<DatagramSocketWrapper?>()
        val turnConnect = TurnConnectAction(this@LobbyController, lifetimeDefinition, state, ClientSettings(), listener,
                                            ConnectionContext(project), turnClientRef, connectionParams, lazy { z() }, socketRef)
        socketRef.element = DatagramSocketWrapper()
        turnClientRef.element = TurnClient(socketRef.element!!)
        turnConnect(lifetimeDefinition, address)
      }
      // The session is opened the same way for both transports, and the listener is told only once
      // it is in place.
      state.session = ConnectionLifetimeLambda(SessionConnector(), lifetimeDefinition)(this)
      listener.stateChanged(state)
    }
    catch (e: Exception) {
      // Cancellation is rethrown so that a cancelled job is not recorded as a connection failure.
      if (e is CancellationException) throw e
      LOG.warn("Lobby connection to $address failed: ${e.message}", e)
      // Ending the lifetime releases whatever the attempt bound to it before the failure is
      // published.
      lifetimeDefinition.terminate()
      state.failure = e
      listener.stateChanged(state)
    }
  }

  /** The URI of the public lobby server that the settings' current configuration names. */
  fun lobbyServerUri(): CompletionStage<URI> = coroutineScope.future {
    // first suspends until the flow leaves Loading, so the future cannot complete from the initial
    // placeholder value.
    val configuration = service<CodeWithMeSystemSettings>().currentConfig.first { it != LobbyServerConfiguration.Loading }
    // A Disabled or Enterprise configuration fails here with IllegalStateException, which
    // completes the returned stage exceptionally.
    check(configuration is LobbyServerConfiguration.Public) { "No public lobby server is configured: $configuration" }
    URI(configuration.url.serverURL)
  }

  /**
   * Sends the access token to [remoteAddress] through the TURN client over its socket, waits for the peer's answer
   * within the options' timeout, and ends the relay when [externalLifetime] ends.
   */
  internal suspend fun connectThroughTurn(externalLifetime: Lifetime,
                                          remoteAddress: InetSocketAddress,
                                          lifetimeDefinition: LifetimeDefinition,
                                          state: ConnectionState,
                                          options: ClientSettings.Options,
                                          listener: ConnectionListener,
                                          context: ConnectionContext,
                                          turnClient: TurnClient?,
                                          connectionParams: ConnectionParameters,
                                          connection: z,
                                          socket: DatagramSocketWrapper?) {
    // An empty client or socket throws IllegalStateException before anything is sent; the test's
    // first TURN attempt depends on this.
    checkNotNull(turnClient) { "No TURN client" }
    checkNotNull(socket) { "No TURN socket" }
    // The socket is closed when the external lifetime ends, not when this call returns, so the
    // relay outlives a successful call.
    externalLifetime.onTermination { socket.close() }
    // runInterruptible runs the blocking send and receive on the IO dispatcher and interrupts them
    // if the coroutine is cancelled.
    runInterruptible(Dispatchers.IO) {
      turnClient.send(remoteAddress, connectionParams.accessToken.toByteArray())
      // With the default options the wait is 10_000 ms; with ClientSettings(200) a silent peer
      // makes this throw SocketTimeoutException after 200 ms, so the steps below never run.
      turnClient.receive(options.timeoutMillis)
    }
    LOG.info("${context.project.name} reached $remoteAddress through TURN")
    // TURN is recorded only after the peer has answered.
    state.transportType = TransportType.TURN
    listener.stateChanged(state)
  }

  companion object {
    /**
     * One controller per project, obtained from the project's services.
     */
    fun getInstance(project: Project): LobbyController = project.service()
  }
}
