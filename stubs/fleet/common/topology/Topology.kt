// Stand-in for the host editor's topology: every host is this machine.
package fleet.common.topology

import fleet.api.OS
import fleet.api.ProtocolPath
import fleet.api.exec.Exec
import fleet.kernel.rete.Query
import kotlinx.coroutines.flow.flowOf
import java.io.File
import java.nio.file.Files

class Filesystem {
  val os = OS(System.getProperty("os.name"))

  fun createTempDir() = ProtocolPath(Files.createTempDirectory("gradle").toString())

  fun setExecutable(path: ProtocolPath, executable: Boolean): Result<Unit> = runCatching { File(path.joinToString()).setExecutable(executable); Unit }

  companion object {
    fun query(hostId: String) = Query(flowOf(listOf(Filesystem())))
  }
}

class Host {
  val exec = Exec()

  companion object {
    fun query(hostId: String) = Query(flowOf(listOf(Host())))
  }
}
