package com.intellij.cwm.plugin.common

import com.intellij.idea.AppMode

/**
 * The startup activity checks this first, so in a thin client it does nothing.
 */
object CodeWithMeAvailabilityService {
  /** False only where the plug-in can't run at all: in a thin client. */
  fun isAvailable() = !AppMode.isThinClient()
}
