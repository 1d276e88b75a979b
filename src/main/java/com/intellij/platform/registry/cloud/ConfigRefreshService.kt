/*
 * Periodically fetches registry overrides and alerts from a remote config host and applies them to
 * the running IDE. The app-level service launches one coroutine from its constructor. If the
 * refresh flag is on, that coroutine waits a configured delay and then runs a pass every 12 hours,
 * logging any failure so the loop keeps going. Each pass sends the host, version, build and plugin
 * versions, then applies registry values before alerts. Manager-sourced keys missing from the
 * accepted set are reset afterwards.
 */
package com.intellij.platform.registry.cloud

import com.intellij.ide.RegionUrlMapper
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueSource
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await
import java.util.MissingResourceException

@Service(Service.Level.APP)
internal class ConfigRefreshService(coroutineScope: CoroutineScope) {
  init {
    coroutineScope.launch { execute() }
  }

  private suspend fun execute() {
    // The flag is read once per launch, so enabling it later has no effect until execute runs
    // again.
    if (!Registry.`is`("ide.registry.refresh.enabled")) return

    // initial delay before the first refresh
    val delaySec = Registry.intValue("ide.registry.refresh.delay.seconds")
    delay(delaySec.seconds)

    while (true) {
      try {
        updateLoop()
      }
      catch (e: Throwable) {
        LOG.warn("Failed to update registry", e)
      }

      delay(12.hours)
    }
  }

  private suspend fun updateLoop() {
    val hostUrl = Registry.stringValue("ide.registry.refresh.host")
    // The host may be rewritten to a region-specific URL; the !! makes a null mapping throw, which
    // the catch in execute logs before the next 12-hour wait.
    val effectiveHostUrl = RegionUrlMapper.tryMapUrl(hostUrl).await()!!
    val version = Registry.stringValue("ide.registry.refresh.version")
    val build = ApplicationInfoImpl.getShadowInstanceImpl().build
    // The core plugin, disabled plugins and plugins whose version string BuildNumber cannot parse
    // are all left out of the request.
    val plugins = PluginManagerCore.buildPluginIdMap().mapNotNull {
      if (it.key == PluginManagerCore.CORE_ID) return@mapNotNull null
      if (!it.value.isEnabled) return@mapNotNull null
      val pluginVersion = versionFromStringSafe(it.key, it.value.version) ?: return@mapNotNull null
      it.key.idString to pluginVersion
    }.toMap()

    val config = UpdateConfig(effectiveHostUrl, version, build, plugins)
    val client = ConfigClient(config)

    val updates = client.update()

    val msg = "Received ${updates.registryValues.size} registry keys updates and ${updates.alerts.size} alerts"
    if (DEBUG) {
      LOG.info(msg)
    }
    else {
      LOG.debug(msg)
    }

    applyRegistry(updates)
    applyAlerts(updates)
  }

  private suspend fun applyRegistry(data: Updates) {
    val existingSet = mutableSetOf<String>()
    for (keyData in data.registryValues) {
      val registryValue = Registry.get(keyData.key)
      // check if the key exists
      val previousValue = try {
        registryValue.asString()
      }
      catch (e: MissingResourceException) {
        LOG.debug("No such key '${keyData.key}' in registry")
        continue
      }

      // only keys of JetBrains plugins may be assigned
      val plugin = registryValue.pluginId?.let { PluginManagerCore.getPlugin(PluginId.getId(it)) }
      if (plugin != null && !PluginManagerCore.isDevelopedByJetBrains(plugin)) {
        LOG.debug("Assigning '${keyData.key}' values for plugin with vendor ${plugin.vendor} is not allowed")
        continue
      }

      // A value with no source counts as MANAGER, so untouched keys can be overridden, while
      // values from any other source are skipped and never recorded.
      val source = registryValue.source ?: RegistryValueSource.MANAGER
      if (source != RegistryValueSource.MANAGER) continue
      // The key is recorded even when its value is unchanged, so the rollback pass below keeps it.
      existingSet.add(keyData.key)
      // A null remote value differs from any current string, so it leads to a reset to default in
      // applyChange.
      if (previousValue != keyData.value) {
        applyChange(keyData, registryValue)
      }
    }

    // rollback managed keys that are no longer in the cloud config
    for ((k, v) in Registry.getInstance().storedProperties.toMap()) {
      if (k in existingSet) continue
      if (v.source != RegistryValueSource.MANAGER) continue
      rollback(k)
    }
  }


  private suspend fun applyAlerts(updates: Updates) {
    if (updates.alerts.isEmpty()) return
    // Alerts are handed over on the EDT.
    withContext(Dispatchers.EDT) {
      RegionAlerts.getInstance().add(updates.alerts)
    }
  }

  /**
   * A version that fails to parse yields null, which drops that plugin from the request instead of
   * aborting the pass.
   */
  private fun versionFromStringSafe(pluginId: PluginId, version: String?): BuildNumber? {
    return try {
      BuildNumber.fromString(version)
    }
    catch (e: Exception) {
      LOG.debug("Invalid version '$version' for plugin '$pluginId'", e)
      null
    }
  }

  private suspend fun applyChange(keyData: RegistryValueData, registryValue: RegistryValue) {
    val value = keyData.value
    LOG.info("Updating registry key '${keyData.key}' to value '$value' because of: ${keyData.reason}")
    // Registry changes run in a write action on the EDT.
    edtWriteAction {
      if (value == null) {
        registryValue.resetToDefault()
      }
      else {
        registryValue.setValue(value, RegistryValueSource.MANAGER)
      }
    }
  }

  private suspend fun rollback(key: String) {
    LOG.info("Resetting registry value '$key'")
    edtWriteAction {
      try {
        // If the key no longer exists, the reset is skipped.
        Registry.get(key).resetToDefault()
      }
      catch (e: MissingResourceException) {
        // ignore, expected
      }
    }
  }
}
