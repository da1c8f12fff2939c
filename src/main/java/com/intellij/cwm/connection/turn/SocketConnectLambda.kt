package com.intellij.cwm.connection.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

internal class SocketConnectLambda {

    suspend operator fun invoke(lifetime: Lifetime, address: InetSocketAddress) {
        // Nothing is done for the given address.
    }

}
