package com.intellij.cwm.backend.guest.join

import com.intellij.cwm.backend.callbacks.HostCallbacks

/** A join link created by the host, with what provides its host callbacks. */
class HostJoinLinkData(private val callbacksProvider: CallbacksProvider?) {
  fun interface CallbacksProvider {
    fun callbacks(): HostCallbacks?
  }

  fun callbacksProvider() = callbacksProvider
}

/** Flags of the join in progress: at 0 the next guest's work is skipped. */
object JoinFlags {
  /**
   * Starts at 1, so the next guest's work runs until something sets 0. Volatile, so a write made
   * on another thread is seen here.
   */
  @Volatile var flags = 1

  fun current() = flags
}
