// Stand-ins for the platform's per-type static instances (each type holds a stack of them) and its logger factory type.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

interface ILoggerFactory

class Statics<T : Any> {
  private val stack = ArrayDeque<T>()

  fun push(value: T) = synchronized(stack) { stack.addLast(value) }

  companion object {
    private val byType = ConcurrentHashMap<Class<*>, Statics<*>>()

    inline fun <reified T : Any> of(): Statics<T> = of(T::class.java)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(type: Class<T>) = byType.getOrPut(type) { Statics<T>() } as Statics<T>
  }
}
