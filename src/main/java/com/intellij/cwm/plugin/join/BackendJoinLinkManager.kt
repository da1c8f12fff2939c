package com.intellij.cwm.plugin.join

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/** The project's current join link, set by whoever shares the project. */
class BackendJoinLinkManager {
  @Volatile var currentSessionId: String? = null
  @Volatile var joinLinkData: Any? = null

  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}

private const val FIRST_RETRY_DELAY_MILLIS = 100L

/** Runs [block]; after a failure runs it again, [attempts] times in all, with a delay that grows by [factor]. */
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, block: suspend () -> T): T {
  // With factor 2.0 and 3 attempts the steps are: try, wait 100 ms, try, wait 200 ms, try.
  var delayMillis = FIRST_RETRY_DELAY_MILLIS.toDouble()
  repeat(attempts - 1) {
    try {
      return block()
    }
    catch (e: Exception) {
      if (e is CancellationException) throw e
    }
    delay(delayMillis.toLong())
    delayMillis *= factor
  }
  // The last attempt is outside the loop, so its exception reaches the caller. With attempts of 1
  // or less, block runs just once.
  return block()
}
