// Stand-in for the host editor's v2 launchers.
package fleet.workspace.run.api.v2

import fleet.api.FileAddress
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A launcher's id, typed by the parameters that its tasks carry. */
data class LauncherId<P>(val id: String)

class LaunchTask<P>(val launcherId: LauncherId<P>, val launcherParams: P, val workingDir: FileAddress, val debug: Boolean = false) {
  fun <Q> withLauncherParams(id: LauncherId<Q>, params: Q) = LaunchTask(id, params, workingDir, debug)
}

sealed class FinishReason {
  data class Exit(val code: Int) : FinishReason()
}

class StatusHandler {
  val reason = CompletableDeferred<FinishReason>()

  fun finish(finishReason: FinishReason) = reason.complete(finishReason)
}

class CliLaunchScope(val task: LaunchTask<*>, val output: (String) -> Unit, val statusHandler: StatusHandler) {
  val completionSignal = CompletableDeferred<Unit>()
}

val CliLaunchScope.workingDir: FileAddress get() = task.workingDir

fun CliLaunchScope.effectiveEnvironment(): Map<String, String> = System.getenv()

suspend fun <T> CliLaunchScope.withPTYOutput(body: suspend CliLaunchScope.() -> T): T = body()

typealias TaskLauncher = suspend (LaunchTask<*>) -> Unit
typealias Modifier = suspend (LaunchTask<*>, LauncherId<*>, TaskLauncher) -> Unit

val cliTaskLaunchers = ConcurrentHashMap<LauncherId<*>, suspend CliLaunchScope.(LaunchTask<*>) -> Unit>()
val launcherModifiers = CopyOnWriteArrayList<Triple<LauncherId<*>, String, Modifier>>()

@Suppress("UNCHECKED_CAST")
fun <P> ContributionScope.cliTaskLauncher(id: LauncherId<P>, launcher: suspend CliLaunchScope.(LaunchTask<P>) -> Unit) {
  cliTaskLaunchers[id] = launcher as suspend CliLaunchScope.(LaunchTask<*>) -> Unit
}

@Suppress("UNCHECKED_CAST")
fun <P> ContributionScope.launcherModifier(id: LauncherId<P>, kind: String, modify: suspend (LaunchTask<P>, LauncherId<P>, TaskLauncher) -> Unit) {
  launcherModifiers += Triple(id, kind, modify as Modifier)
}
