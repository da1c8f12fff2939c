// Stand-in for the platform's transport kinds: a direct socket, or a relay through a TURN server.
package com.intellij.platform.split.connection

enum class TransportType { DIRECT, TURN }
