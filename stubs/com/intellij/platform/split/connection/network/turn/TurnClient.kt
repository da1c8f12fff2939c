// Stand-in for the platform's TURN client. No TURN server exists here, so it relays each datagram straight to
// the peer over its socket, and takes the peer's answers from it.
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import java.net.InetSocketAddress

class TurnClient(private val socket: DatagramSocketWrapper) {
  fun send(peer: InetSocketAddress, data: ByteArray) = socket.send(peer, data)
  fun receive(timeoutMillis: Long): ByteArray = socket.receive(timeoutMillis)
}
