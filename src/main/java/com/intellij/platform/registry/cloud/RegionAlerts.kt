/*
 * Application service that keeps each distinct alert text once, in arrival order, and logs only
 * texts it has not seen before.
 */
package com.intellij.platform.registry.cloud

import com.intellij.openapi.components.Service
import com.intellij.util.application

@Service(Service.Level.APP)
internal class RegionAlerts {
  val alerts = linkedSetOf<String>()

  fun add(newAlerts: List<String>) {
    for (alert in newAlerts) if (alerts.add(alert)) LOG.info("Alert: $alert")
  }

  companion object {
    fun getInstance() = application.getService(RegionAlerts::class.java)
  }
}
