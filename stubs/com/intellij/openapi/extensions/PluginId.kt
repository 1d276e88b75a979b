// Host platform stand-in.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
  /**
   * Makes a new instance on each call, unlike the platform, which caches ids; equality here is by
   * value.
   */
  companion object { fun getId(id: String) = PluginId(id) }
}

class ExtensionNotApplicableException : RuntimeException() {
  companion object { fun create() = ExtensionNotApplicableException() }
}
