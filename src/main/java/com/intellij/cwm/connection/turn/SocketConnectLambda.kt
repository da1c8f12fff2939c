/*
 * Opens a TCP socket to a given address and keeps it open until the supplied lifetime terminates.
 */
package com.intellij.cwm.connection.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class SocketConnectLambda {

    suspend operator fun invoke(lifetime: Lifetime, address: InetSocketAddress) {
        // The Socket constructor connects while blocking, so it runs on the IO dispatcher and is
        // interruptible when the coroutine is cancelled.
        val socket = runInterruptible(Dispatchers.IO) { Socket(address.address, address.port) }
        // Closing is tied to lifetime termination.
        lifetime.onTermination { socket.close() }
    }

}
