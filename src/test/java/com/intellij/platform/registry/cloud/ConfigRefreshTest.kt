/*
 * Tests the refresh activities against a local config server that answers from JSON files and
 * records every request body. Each test builds a fresh Application on a TestScope, clears stored
 * registry values, points the refresh host at the server and sets a zero delay. runUntil then
 * drives the scheduler while polling, since the HTTP work runs on real threads.
 */
package com.intellij.platform.registry.cloud

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValueSource.MANAGER
import com.intellij.openapi.util.registry.RegistryValueSource.USER
import configserver.startServer
import java.io.File
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigRefreshTest {
  private val scope = TestScope()

  init {
    ApplicationManager.app = Application(scope)
    Registry.storedProperties.clear()
    set("ide.registry.refresh.host", "http://127.0.0.1:${server.address.port}")
    set("ide.registry.refresh.delay.seconds", "0")
    requests.clear()
  }

  private fun set(key: String, value: String) = Registry.get(key).setValue(value, USER)

  private fun start() = ConfigRefreshApplicationActivity(scope).appStarted()

  private fun alerts() = RegionAlerts.getInstance().alerts

  /**
   * Fails after 500 rounds, about five seconds of sleeping.
   */
  private fun runUntil(done: () -> Boolean) {
    repeat(500) {
      if (done()) return
      scope.testScheduler.runCurrent()
      Thread.sleep(10)
    }
    error("timed out")
  }

  @Test
  fun `IDE start fetches the config and applies it`() {
    set("b", "user")
    Registry.get("c").setValue("5", MANAGER)
    Registry.get("d").setValue("9", MANAGER)
    start()
    runUntil { alerts() == setOf("Notice") }
    assertEquals(listOf("""{"build":"1.0","plugins":{"acme":"2.5"}}"""), requests)
    // b keeps its user value, c and d return to default 0 with no source, and acme reads x with a
    // null source.
    val expected = listOf("1" to MANAGER, "user" to USER, "0" to null, "0" to null, "x" to null)
    assertEquals(expected, listOf("a", "b", "c", "d", "acme").map { Registry.stringValue(it) to Registry.get(it).source })
  }

  @Test
  fun `project open starts the service loop once`() = runBlocking {
    // Two runs must still yield only one request.
    repeat(2) { ConfigRefreshActivity().execute(object : Project {}) }
    runUntil { alerts().isNotEmpty() }
    assertEquals(1, requests.size)
  }

  @Test
  fun `extensions are dropped when no refresh is needed`() {
    // With unit test mode on, both constructors are expected to refuse with
    // ExtensionNotApplicableException.
    ApplicationManager.app.isUnitTestMode = true
    assertThrows<ExtensionNotApplicableException> { ConfigRefreshActivity() }
    assertThrows<ExtensionNotApplicableException> { ConfigRefreshApplicationActivity(scope) }
  }

  @Test
  fun `a failed fetch is retried after 12 hours`() {
    set("ide.registry.refresh.version", "2")
    start()
    runUntil { requests.isNotEmpty() }
    set("ide.registry.refresh.version", "1")
    // Eleven virtual hours must not retry; the twelfth reaches the retry, which now asks version 1
    // and brings alerts.
    scope.testScheduler.advanceTimeBy(11.hours)
    assertEquals(1, requests.size)
    scope.testScheduler.advanceTimeBy(1.hours)
    runUntil { alerts().isNotEmpty() }
  }

  companion object {
    /**
     * A Vector because the server thread appends while the test thread reads.
     */
    private val requests = java.util.Vector<String>()
    private val server = startServer(0, File("src/test/resources/server")) { requests += it }

    /**
     * Set at class load, before Registry or PluginManagerCore first read them.
     */
    init {
      System.setProperty("host.config.dir", "target")
      System.setProperty("host.plugins.dir", "src/test/resources/plugins")
    }
  }
}
