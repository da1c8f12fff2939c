// Stand-in for the IDE's service container. It reads the plug-in's META-INF/plugin.xml, as the IDE does when it
// loads the plug-in, and creates each registered service once per application, project or client session.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** The extensions that the plug-in registers in its plugin.xml. */
object PluginXml {
  private val extensions: List<Element> by lazy {
    val document = PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml").use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
    }
    val nodes = document.getElementsByTagName("extensions")
    (0 until nodes.length).flatMap { i ->
      val children = nodes.item(i).childNodes
      (0 until children.length).mapNotNull { children.item(it) as? Element }
    }
  }

  /** Implementation class names of the extensions named [tag]; [client] selects per-client services. */
  fun implementations(tag: String, client: String = ""): List<String> =
    extensions.filter { it.tagName == tag && it.getAttribute("client") == client }
      .map { it.getAttribute("serviceImplementation").ifEmpty { it.getAttribute("implementation") } }
}

/** A holder of services: the application, a project or a client's project session. */
abstract class ComponentManager(private val serviceTag: String, private val client: String = "") {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  /** The registered service of [serviceClass], created on first use; null when plugin.xml registers none. */
  fun <T : Any> getService(serviceClass: Class<T>): T? {
    // This stub finds a service only by its implementation class name, while the IDE finds one
    // registered with a serviceInterface by that interface.
    if (serviceClass.name !in PluginXml.implementations(serviceTag, client)) return null
    return serviceClass.cast(synchronized(services) { services.getOrPut(serviceClass) { create(serviceClass) } })
  }

  private fun create(serviceClass: Class<*>): Any {
    val constructor = serviceClass.declaredConstructors.filter { !it.isSynthetic }.maxBy { it.parameterCount }
    val arguments = constructor.parameterTypes.map { type ->
      when {
        type == CoroutineScope::class.java -> coroutineScope
        type.isInstance(this) -> this
        else -> error("${serviceClass.name} can't be created: no $type")
      }
    }
    constructor.isAccessible = true
    return constructor.newInstance(*arguments.toTypedArray())
  }
}

object Application : ComponentManager("applicationService")

inline fun <reified T : Any> service(): T =
  Application.getService(T::class.java) ?: serviceNotFoundError(Application, T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java) ?: serviceNotFoundError(this, T::class.java)

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Nothing =
  throw IllegalStateException("No service ${serviceClass.name} is registered in $componentManager")
