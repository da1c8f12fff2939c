// Stand-in for the host's build information: a release build unless a test says it is an EAP build.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor() {
  @Volatile var eapBuild = false

  fun isEAP() = eapBuild

  companion object {
    private val instance = ApplicationInfoImpl()
    fun getShadowInstance() = instance
  }
}
