// Stand-in for the host editor's toolchain API.
package fleet.toolchain.workspace.api

import fleet.kernel.plugins.ContributionScope
import java.util.concurrent.CopyOnWriteArrayList

class ToolchainBinding(val key: String, val kind: String) {
  val configuratorIds = mutableListOf<String>()

  fun configurator(id: String) {
    configuratorIds += id
  }
}

val toolchainBindings = CopyOnWriteArrayList<ToolchainBinding>()

fun ContributionScope.bindToolchain(key: String, kind: String, body: ToolchainBinding.() -> Unit) {
  toolchainBindings += ToolchainBinding(key, kind).apply(body)
}
