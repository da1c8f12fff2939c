// Stand-in for the IDE's client id: names one client (the host or a guest) of a shared project.
package com.intellij.codeWithMe

data class ClientId(val value: String)
