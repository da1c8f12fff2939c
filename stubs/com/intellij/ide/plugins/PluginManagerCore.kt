// Stand-in for the IDE's plug-in manager: this host runs the plug-in as a built jar, never from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  fun isRunningFromSources() = false
}
