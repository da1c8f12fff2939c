// Stand-in for the platform's connection between the host and one client: its settings and its state,
// which the host sets to ConnectionLostState when the client's connection is lost.
package com.intellij.platform.split.connection.impl

import com.intellij.platform.split.connection.impl.transport.settings.ConnectionSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ConnectionLostState

open class SplitConnection(private val settings: ConnectionSettings?) {
  val state = MutableStateFlow<Any?>(null)

  fun settings() = settings
  fun state(): StateFlow<Any?> = state
}
