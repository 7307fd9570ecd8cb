// Stand-in for the host editor's terminal runner: a real process, no real PTY.
package fleet.workspace.run.api.pty

import fleet.api.FileAddress
import fleet.protocol.run.Hacks
import fleet.workspace.run.api.startProcess
import fleet.workspace.run.api.v2.CliLaunchScope
import kotlinx.coroutines.*

/** Runs the process to its end, its output passed on as text, and gives back its exit code. */
suspend fun CliLaunchScope.execWithPty(command: String, args: List<String>, workingDir: FileAddress, environment: Map<String, String>,
                                       completionSignal: CompletableDeferred<Unit>, hacks: Hacks): Int = withContext(Dispatchers.IO) {
  val process = startProcess(command, args, workingDir, environment)
  process.inputStream.reader().forEachLine { output(it + "\n") }
  process.waitFor().also { completionSignal.complete(Unit) }
}
