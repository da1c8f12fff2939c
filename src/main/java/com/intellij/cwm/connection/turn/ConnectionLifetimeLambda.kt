/*
 * Wraps a session connector and its lifetime definition as a suspending callable, so callers get a
 * Session whose connection is bound to that stored lifetime.
 */
package com.intellij.cwm.connection.turn

import com.intellij.platform.split.connection.impl.transport.session.Session
import com.intellij.platform.split.connection.impl.transport.session.SessionConnector
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

internal class ConnectionLifetimeLambda(private val connector: SessionConnector, private val lifetimeDefinition: LifetimeDefinition) {
    /**
     * Each call suspends on connector.connect with the same stored definition and returns the
     * resulting Session.
     */
    suspend operator fun invoke(scope: CoroutineScope): Session = connector.connect(lifetimeDefinition)
}
