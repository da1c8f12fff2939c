/*
 * Forwards a TURN connect request to the lobby controller. On each invocation it resolves the
 * settings into options, then passes them to the controller's TURN connect method. The call also
 * receives the stored lifetime definition, state, listener, context and connection parameters,
 * along with the caller's lifetime and remote address.
 */
package com.intellij.cwm.connection.turn

import com.intellij.cwm.connection.core.ClientSettings
import com.intellij.cwm.connection.core.ConnectionContext
import com.intellij.platform.split.connection.H.z
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.codeWithMe.model.ConnectionParameters
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref

/**
 * Connects to a remote address through TURN. The shared TURN client and socket
 * references are read when the action is invoked, not when it is created.
 */
internal class TurnConnectAction(
  private val controller: LobbyController,
  private val lifetimeDefinition: LifetimeDefinition,
  private val state: ConnectionState,
  private val settings: ClientSettings,
  private val listener: ConnectionListener,
  private val context: ConnectionContext,
  private val turnClientRef: Ref.ObjectRef<TurnClient?>,
  private val connectionParams: ConnectionParameters,
  private val lazyConnection: Lazy<z>,
  private val socketRef: Ref.ObjectRef<DatagramSocketWrapper?>,
) {

  suspend operator fun invoke(externalLifetime: Lifetime, remoteAddress: InetSocketAddress) {
    // Options are resolved anew on every invocation, not once when the action is built.
    val options = settings.resolve()
    // Both shared references may still hold null and are passed as they are. Reading the lazy
    // value computes it on the first invocation and reuses it after that.
    controller.connectThroughTurn(
      externalLifetime,
      remoteAddress,
      lifetimeDefinition,
      state,
      options,
      listener,
      context,
      turnClientRef.element,
      connectionParams,
      lazyConnection.value,
      socketRef.element,
    )
  }
}
