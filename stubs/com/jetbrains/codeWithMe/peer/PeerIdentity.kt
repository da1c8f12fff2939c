// Stand-in for the identity that a peer presents in its handshake.
package com.jetbrains.codeWithMe.peer

class PeerIdentity(val displayName: String, val deviceId: String, private val userSubject: String?) {
  fun userSubject() = userSubject
}
