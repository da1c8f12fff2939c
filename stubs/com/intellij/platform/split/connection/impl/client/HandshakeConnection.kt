// Stand-in for the platform's client connection after its handshake, which carries the peer's identity.
package com.intellij.platform.split.connection.impl.client

import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.transport.settings.ConnectionSettings

class Handshake(private val peerIdentity: Any?) {
  fun peerIdentity() = peerIdentity
}

class HandshakeConnection(settings: ConnectionSettings?, private val handshake: Handshake?) : SplitConnection(settings) {
  fun handshake() = handshake
}
