package com.intellij.cwm.connection.turn

import com.intellij.openapi.diagnostic.Logger

/** Logger for the TURN connection code. */
internal val LOG: Logger =
  Logger.getInstance(ConnectionDefaults::class.java)
