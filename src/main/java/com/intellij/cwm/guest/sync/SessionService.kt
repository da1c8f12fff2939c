/*
 * Counts a project's guests with an atomic counter: start increments and logDisconnected
 * decrements, each logging the new total, and guestCount reads it. The count returns to zero only
 * if every start is paired with one logDisconnected.
 */
package com.intellij.cwm.guest.sync

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger

/** The project's shared session: how many guests are in it now. */
class SessionService(private val project: Project) {
  private val guests = AtomicInteger()

  fun start() {
    LOG.info("Guest session started in ${project.name}: ${guests.incrementAndGet()} guest(s)")
  }

  fun logDisconnected() {
    LOG.info("Guest disconnected from ${project.name}: ${guests.decrementAndGet()} guest(s)")
  }

  fun guestCount() = guests.get()

  private companion object {
    val LOG = Logger.getInstance(SessionService::class.java)
  }
}
