// Host platform stand-in.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginManagerCore
import java.io.File
import java.util.MissingResourceException

enum class RegistryValueSource { MANAGER, USER }

var managedRegistry: Any? = null

object Registry {
  private val file = File(System.getProperty("host.config.dir", "."), "registry.txt")
  val storedProperties = file.takeIf { it.exists() }?.readLines().orEmpty().associateTo(mutableMapOf()) {
    val (key, source, value) = it.split('=', ':', limit = 3)
    key to RegistryValue(key, value, RegistryValueSource.valueOf(source))
  }
  /**
   * Defaults come only from plugin XML registryKey tags, not from the registry bundle.
   */
  internal val declared by lazy {
    PluginManagerCore.buildPluginIdMap().values.flatMap { plugin ->
      plugin.all("registryKey", "key").zip(plugin.all("registryKey", "defaultValue")) { key, default -> key to (plugin.pluginId.idString to default) }
    }.toMap()
  }

  fun getInstance() = this
  fun get(key: String) = storedProperties[key] ?: RegistryValue(key)
  fun `is`(key: String) = stringValue(key).toBoolean()
  fun intValue(key: String) = stringValue(key).toInt()
  fun stringValue(key: String) = get(key).asString()

  /**
   * Writes a text file on every change; the platform saves registry state with its other settings.
   */
  internal fun save() = file.writeText(storedProperties.values.joinToString("") { "${it.key}=${it.source}:${it.value}\n" })
}

class RegistryValue(val key: String, internal var value: String? = null, var source: RegistryValueSource? = null) {
  val pluginId get() = Registry.declared[key]?.first

  fun asString() = Registry.declared[key]?.let { value ?: it.second } ?: throw MissingResourceException(key, "Registry", key)

  fun setValue(value: String, source: RegistryValueSource) {
    this.value = value
    this.source = source
    Registry.storedProperties[key] = this
    Registry.save()
  }

  fun resetToDefault() {
    value = null
    source = null
    Registry.storedProperties.remove(key)
    Registry.save()
  }
}
