// Stand-in for the platform's settings of one connection: the transport it runs over.
package com.intellij.platform.split.connection.impl.transport.settings

import com.intellij.platform.split.connection.TransportType

class ConnectionSettings(private val transportType: TransportType) {
  fun transportType() = transportType
}
