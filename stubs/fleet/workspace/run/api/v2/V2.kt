// Stand-in for the host editor's v2 launchers: launchers and their modifiers, registered by launcher id.
package fleet.workspace.run.api.v2

import fleet.api.FileAddress
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A launcher's id, typed by the parameters that its tasks carry. */
data class LauncherId<P>(val id: String)

class LaunchTask<P>(
  val launcherId: LauncherId<P>,
  val launcherParams: P,
  val workingDir: FileAddress,
  val environment: Map<String, String> = emptyMap(),
  val debug: Boolean = false,
) {
  fun <Q> withLauncherParams(id: LauncherId<Q>, params: Q) = LaunchTask(id, params, workingDir, environment, debug)
}

sealed class FinishReason {
  data class Exit(val code: Int) : FinishReason()
}

class StatusHandler {
  val reason = CompletableDeferred<FinishReason>()

  fun finish(finishReason: FinishReason) {
    reason.complete(finishReason)
  }
}

class CliLaunchScope(val task: LaunchTask<*>, val output: (String) -> Unit, val statusHandler: StatusHandler)

val CliLaunchScope.workingDir: FileAddress get() = task.workingDir

fun CliLaunchScope.effectiveEnvironment(): Map<String, String> = task.environment

class PtyOutput(val output: (String) -> Unit, val completionSignal: CompletableDeferred<Unit>, val statusHandler: StatusHandler)

suspend fun <T> CliLaunchScope.withPTYOutput(body: suspend PtyOutput.() -> T): T = PtyOutput(output, CompletableDeferred(), statusHandler).body()

typealias TaskLauncher = suspend (LaunchTask<*>) -> Unit

class LauncherModifier(val launcherId: LauncherId<*>, val kind: String, val modify: suspend (LaunchTask<*>, LauncherId<*>, TaskLauncher) -> Unit)

val cliTaskLaunchers = ConcurrentHashMap<LauncherId<*>, suspend CliLaunchScope.(LaunchTask<*>) -> Unit>()
val launcherModifiers = CopyOnWriteArrayList<LauncherModifier>()

@Suppress("UNCHECKED_CAST")
fun <P> ContributionScope.cliTaskLauncher(id: LauncherId<P>, launcher: suspend CliLaunchScope.(LaunchTask<P>) -> Unit) {
  cliTaskLaunchers[id] = launcher as suspend CliLaunchScope.(LaunchTask<*>) -> Unit
}

@Suppress("UNCHECKED_CAST")
fun <P> ContributionScope.launcherModifier(id: LauncherId<P>, kind: String, modify: suspend (LaunchTask<P>, LauncherId<P>, TaskLauncher) -> Unit) {
  launcherModifiers += LauncherModifier(id, kind, modify as suspend (LaunchTask<*>, LauncherId<*>, TaskLauncher) -> Unit)
}
