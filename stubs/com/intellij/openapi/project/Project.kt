// Stand-in for the IDE's open project: it holds the project's services and runs the plug-in's startup activities.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PluginXml
import com.intellij.openapi.startup.ProjectActivity

class Project(val name: String) : ComponentManager("projectService") {
  /** Runs the startup activities registered in plugin.xml, as the IDE does when it opens a project. */
  suspend fun runStartupActivities() {
    for (className in PluginXml.implementations("postStartupActivity")) {
      (Class.forName(className).getDeclaredConstructor().newInstance() as ProjectActivity).execute(this)
    }
  }

  override fun toString() = "project $name"
}
