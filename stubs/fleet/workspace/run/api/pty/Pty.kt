// Stand-in for the host editor's terminal runner: a real process, its output passed on as text, without a real PTY.
package fleet.workspace.run.api.pty

import fleet.api.FileAddress
import fleet.protocol.run.Hacks
import fleet.workspace.run.api.startProcess
import fleet.workspace.run.api.v2.PtyOutput
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the process to its end and gives back its exit code. */
suspend fun PtyOutput.execWithPty(
  command: String,
  args: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  completionSignal: CompletableDeferred<Unit>,
  hacks: Hacks = Hacks(),
): Int = withContext(Dispatchers.IO) {
  val process = startProcess(command, args, workingDir, environment)
  process.inputStream.reader().use { reader ->
    val buffer = CharArray(8192)
    while (true) {
      val count = reader.read(buffer)
      if (count < 0) break
      output(String(buffer, 0, count))
    }
  }
  process.waitFor().also { completionSignal.complete(Unit) }
}
