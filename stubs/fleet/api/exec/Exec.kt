// Stand-in for the host editor's process API: a real process.
package fleet.api.exec

import fleet.api.EnvironmentOpts
import fleet.api.ProtocolPath
import kotlinx.coroutines.*
import java.io.File

class Exec

class ProcessOptions {
  var environment: EnvironmentOpts? = null
  var workingDirectory: ProtocolPath? = null
}

class ProcessOutput(val exitStatus: Int, private val stdout: ByteArray, private val stderr: ByteArray) {
  fun stdoutString() = stdout.decodeToString()
  fun stderrString() = stderr.decodeToString()
}

suspend fun Exec.processOutput(command: String, vararg args: String, options: ProcessOptions.() -> Unit) = withContext(Dispatchers.IO) {
  val opts = ProcessOptions().apply(options)
  val process = ProcessBuilder(command, *args).apply {
    opts.workingDirectory?.let { directory(File(it.joinToString())) }
    (opts.environment as? EnvironmentOpts.Merge)?.let { environment().putAll(it.environment) }
  }.start()
  val stderr = async { process.errorStream.readBytes() }
  val stdout = process.inputStream.readBytes()
  ProcessOutput(process.waitFor(), stdout, stderr.await())
}
