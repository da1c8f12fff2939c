package com.intellij.cwm.guest.session

import com.jetbrains.rdserver.connection.BackendConnectionManager

/** The host's connection manager, as the guest session's jobs hold it. */
typealias SessionClient = BackendConnectionManager
