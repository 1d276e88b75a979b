// Host platform stand-in.
package com.intellij.openapi.util

class BuildNumber(private val parts: List<Int>) {
  override fun toString() = parts.joinToString(".")

  /**
   * Accepts only dot-separated integers and throws on others, while the platform also parses
   * product codes and SNAPSHOT.
   */
  companion object { fun fromString(version: String?) = version?.let { BuildNumber(it.split('.').map(String::toInt)) } }
}
