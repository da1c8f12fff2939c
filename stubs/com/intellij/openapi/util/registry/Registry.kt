// Stand-in for the host's registry of flags: each flag is read from the JVM system property of its key, false when unset.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
