// The example start. It plays the IDE, the host that can't be had here: it opens a project and runs the plug-in's
// startup activity, lets each guest named on the command line join and then leave, and last asks the plug-in's
// licence verifier. What it prints comes from the plug-in's own code.
package com.intellij.idea

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.callbacks.HostCallbacks
import com.intellij.cwm.backend.guest.join.HostJoinLinkData
import com.intellij.cwm.connection.turn.LicenseVerifier
import com.intellij.cwm.guest.sync.GuestSessionService
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.client.Handshake
import com.intellij.platform.split.connection.impl.client.HandshakeConnection
import com.intellij.platform.split.connection.impl.transport.settings.ConnectionSettings
import com.jetbrains.codeWithMe.peer.PeerIdentity
import com.jetbrains.rdserver.connection.BackendConnectionManager
import com.jetbrains.rdserver.connection.ConnectedClientInfo
import kotlinx.coroutines.runBlocking
import java.util.UUID

/** Opens [name]'s client project session and its connection, as the host does when a guest's client connects. */
fun openGuestSession(project: Project, name: String, transportType: TransportType): ClientProjectSession {
  val clientId = ClientId(name)
  val identity = PeerIdentity(name, "device-$name", "$name@users.example.com")
  // The install id is a name-based UUID, so a guest name gives the same id on every run.
  BackendConnectionManager.getInstance().openConnection(
    clientId, HandshakeConnection(ConnectionSettings(transportType), Handshake(identity)),
    ConnectedClientInfo(UUID.nameUUIDFromBytes(name.toByteArray()).toString()))
  return ClientSessionsManager.openSession(project, clientId, ClientKind.GUEST)
}

/** Sets the project's current join link, as whoever shares the project does, with the host callbacks it hands in. */
fun shareProject(project: Project, sessionId: String, callbacks: HostCallbacks) {
  BackendJoinLinkManager.getInstance(project).apply {
    currentSessionId = sessionId
    joinLinkData = HostJoinLinkData { callbacks }
  }
}

private object PrintingCallbacks : HostCallbacks {
  override fun onGuestConnected(transportKind: String, anonymizedInstallId: String, peerMoniker: String?, userSubject: String?) =
    println("host callback: guest connected over $transportKind, install $anonymizedInstallId, moniker $peerMoniker, subject $userSubject")

  override fun onGuestDisconnected(transportKind: String, durationMillis: Long, reason: String, anonymizedInstallId: String,
                                   peerMoniker: String?, userSubject: String?) =
    println("host callback: guest disconnected over $transportKind after $durationMillis ms, reason '$reason', " +
            "install $anonymizedInstallId, moniker $peerMoniker, subject $userSubject")
}

fun main(args: Array<String>) {
  val project = Project("example")
  runBlocking { project.runStartupActivities() }

  val sessions = args.mapIndexed { index, name ->
    val session = openGuestSession(project, name, TransportType.entries[index % TransportType.entries.size])
    shareProject(project, "session-1", PrintingCallbacks)
    session.getService(GuestSessionService::class.java)!!.startGuestSession()
    session.awaitBackgroundWork()
    session
  }
  for (session in sessions) {
    session.getService(GuestSessionService::class.java)!!.reportSessionDuration()
    ClientSessionsManager.closeSession(session)
  }

  println("licence valid: ${LicenseVerifier.isLicenseValid}")
  println("licensed product: ${LicenseVerifier.hasLicensedProduct()}")
  println("product codes: ${LicenseVerifier.productCodes}")
}
