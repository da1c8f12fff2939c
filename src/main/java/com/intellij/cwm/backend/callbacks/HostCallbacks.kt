package com.intellij.cwm.backend.callbacks

import com.jetbrains.codeWithMe.peer.PeerIdentity

/** Told of guests joining and leaving; whoever creates the join link hands an implementation in. */
interface HostCallbacks {
  fun onGuestConnected(transportKind: String, anonymizedInstallId: String, peerMoniker: String?, userSubject: String?)

  fun onGuestDisconnected(transportKind: String, durationMillis: Long, reason: String, anonymizedInstallId: String,
                          peerMoniker: String?, userSubject: String?)
}

object PeerMonikers {
  /**
   * Joins display name and device id with "@", e.g. "carol" and "device-carol" give
   * "carol@device-carol".
   */
  fun monikerOf(identity: PeerIdentity) = "${identity.displayName}@${identity.deviceId}"
}
