// Stand-in for the IDE's logger: writes each record to standard output.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = log("INFO", message, null)
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    println("$level $category - $message" + (t?.let { " [$it]" } ?: ""))
  }

  companion object {
    /**
     * Category here is the simple class name; the IDE's is "#" and the full name.
     */
    fun getInstance(cls: Class<*>) = Logger(cls.simpleName)
  }
}
