package com.intellij.cwm.connection.core

import com.intellij.openapi.project.Project

/** The client's connection settings; [resolve] fills in the defaults of those not given. */
class ClientSettings(private val timeoutMillis: Long? = null) {
  class Options(val timeoutMillis: Long)

  /**
   * A null timeout falls back to 10 000 ms, while ClientSettings(200) resolves to 200 ms.
   */
  fun resolve() = Options(timeoutMillis ?: DEFAULT_TIMEOUT_MILLIS)

  private companion object {
    const val DEFAULT_TIMEOUT_MILLIS = 10_000L
  }
}

/** What a connection is made for. */
class ConnectionContext(val project: Project)
