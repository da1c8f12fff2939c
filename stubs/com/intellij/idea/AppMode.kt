// Stand-in for the IDE's start mode: this host starts as a plain IDE, neither a thin client nor a remote-development host.
package com.intellij.idea

object AppMode {
  fun isThinClient() = false
  fun isRemoteDevHost() = false
}
