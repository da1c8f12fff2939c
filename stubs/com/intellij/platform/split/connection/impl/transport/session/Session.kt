// Stand-in for the platform's session layer: a session over an established connection stays open for the
// connection's lifetime.
package com.intellij.platform.split.connection.impl.transport.session

import com.jetbrains.rd.util.lifetime.Lifetime

class Session(private val lifetime: Lifetime) {
  val isOpen get() = lifetime.isAlive
}

class SessionConnector {
  fun connect(lifetime: Lifetime) = Session(lifetime)
}
