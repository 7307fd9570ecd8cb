// Stand-in for the host editor's run protocol.
package fleet.protocol.run

import fleet.api.FileAddress

data class RunTask(
  val type: String,
  val workingDir: FileAddress,
  val configuration: Any,
  val title: String = type,
  val environment: Map<String, String> = emptyMap(),
  val meta: Map<String, String> = emptyMap(),
  val projectDirectory: FileAddress? = null,
  val debug: Boolean = false,
)

data class RunAnythingProviderId(val alias: String)

data class Hacks(val disableResize: Boolean = false, val fakeTtyBash: Boolean = false)
