// Stand-in for the platform's lifetimes: a lifetime runs its termination actions once, in reverse order, when
// its definition is terminated; an action added after that runs at once.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var terminated = false

  val isAlive: Boolean get() = synchronized(actions) { !terminated }

  fun onTermination(action: () -> Unit) {
    val alreadyTerminated = synchronized(actions) {
      if (!terminated) actions.add(action)
      terminated
    }
    if (alreadyTerminated) action()
  }

  protected fun runTermination() {
    val toRun = synchronized(actions) {
      if (terminated) return
      terminated = true
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = runTermination()
}
