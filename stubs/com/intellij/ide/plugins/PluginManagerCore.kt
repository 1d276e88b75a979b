// Host platform stand-in.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.io.File

class PluginDescriptor(private val xml: String) {
  val pluginId = PluginId.getId(text("id")!!)
  val version = text("version")
  val vendor = text("vendor")
  val isEnabled = pluginId.idString !in System.getProperty("host.disabled.plugins", "").split(',')

  private fun text(tag: String) = Regex("<$tag>(.*?)</$tag>").find(xml)?.groupValues?.get(1)

  fun all(tag: String, attr: String) = Regex("<$tag [^>]*?$attr=\"(.*?)\"").findAll(xml).map { it.groupValues[1] }.toList()
}

object PluginManagerCore {
  val CORE_ID = PluginId.getId("com.intellij")
  private val plugins by lazy {
    val files = System.getProperty("host.plugins.dir")?.let { File(it).listFiles { f -> f.extension == "xml" } }.orEmpty()
    (javaClass.classLoader.getResources("META-INF/plugin.xml").toList() + files.map { it.toURI().toURL() })
      .map { PluginDescriptor(it.readText()) }
      .associateBy { it.pluginId }
  }

  fun buildPluginIdMap() = plugins
  fun getPlugin(id: PluginId) = plugins[id]
  fun isDevelopedByJetBrains(plugin: PluginDescriptor) = plugin.vendor == "JetBrains"
  /**
   * Fixed at false, while the platform reports true when the IDE runs from sources.
   */
  fun isRunningFromSources() = false
}
