// Stand-in for the IDE's application manager: this host is no integration test run.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  fun isInIntegrationTest() = false
}
