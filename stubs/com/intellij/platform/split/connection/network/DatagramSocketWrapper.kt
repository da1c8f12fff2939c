// Stand-in for the platform's datagram socket: a UDP socket on the loopback address.
package com.intellij.platform.split.connection.network

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class DatagramSocketWrapper : Closeable {
  private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())

  fun send(address: InetSocketAddress, data: ByteArray) = socket.send(DatagramPacket(data, data.size, address))

  /** The next datagram; throws java.net.SocketTimeoutException when none comes within [timeoutMillis]. */
  fun receive(timeoutMillis: Long): ByteArray {
    socket.soTimeout = timeoutMillis.toInt()
    val packet = DatagramPacket(ByteArray(65_507), 65_507)
    socket.receive(packet)
    return packet.data.copyOf(packet.length)
  }

  override fun close() = socket.close()
}
