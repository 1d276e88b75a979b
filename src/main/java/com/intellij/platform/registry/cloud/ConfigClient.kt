/*
 * Sends the IDE build and the builds in a plugin map as one JSON POST to the config host, then
 * parses the reply into registry values and alert texts. UpdateConfig supplies the host, the path
 * version and the builds. update turns each build into a string, posts to host/version, throws
 * IllegalStateException on any status but 200 and reads the body into Updates.
 */
package com.intellij.platform.registry.cloud

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.openapi.util.BuildNumber
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

internal data class UpdateConfig(val hostUrl: String, val version: String, val build: BuildNumber, val plugins: Map<String, BuildNumber>)

internal data class RegistryValueData(val key: String, val value: String?, val reason: String?)

/**
 * Fields missing from the reply parse as empty lists through these defaults.
 */
internal data class Updates(val registryValues: List<RegistryValueData> = listOf(), val alerts: List<String> = listOf())

internal class ConfigClient(private val config: UpdateConfig) {
  fun update(): Updates {
    val mapper = jacksonObjectMapper()
    val body = mapOf("build" to "${config.build}", "plugins" to config.plugins.mapValues { "${it.value}" })
    val request = HttpRequest.newBuilder(URI("${config.hostUrl}/${config.version}"))
      .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    check(response.statusCode() == 200) { "Config host answered ${response.statusCode()}" }
    return mapper.readValue(response.body())
  }
}
