// Stand-in for the IDE's stored key/value properties of the application, held in memory.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(key: String): String? = values[key]
  fun setValue(key: String, value: String) = values.put(key, value)

  companion object {
    private val instance = PropertiesComponent()
    fun getInstance() = instance
  }
}
