// Stand-in for the host's handle of its clients: the connection manager, under the name that the plug-in casts to.
package com.jetbrains.rdserver.client

import com.jetbrains.rdserver.connection.BackendConnectionManager

typealias ClientHandle = BackendConnectionManager
