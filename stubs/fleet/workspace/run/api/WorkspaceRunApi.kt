// Stand-in for the host editor's workspace run API: launchers, preprocessors and output processors
// of a run-task type, real processes, and Run Anything providers.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import fleet.api.FileAddress
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import java.io.File

interface RunTaskLauncher : Entity {
  suspend fun launch(runTask: RunTask): RunOutput

  companion object : Mixin<RunTaskLauncher>() {
    val typeAttr = attr<String>()
  }
}

interface RunTaskPreprocessor : Entity {
  suspend fun preprocess(runTask: RunTask): RunTask

  companion object : Mixin<RunTaskPreprocessor>() {
    val typeAttr = attr<String>()
  }
}

interface RunTaskOutputProcessor : Entity {
  companion object : Mixin<RunTaskOutputProcessor>() {
    val typeAttr = attr<String>()
  }
}

class RunOutput(val output: ReceiveChannel<Blob>, val exitCode: Deferred<Int>)

/** Starts the process; its standard output and error arrive together as blobs of bytes, whatever [binary] says. */
fun runProcess(
  title: String,
  command: String,
  args: List<String>,
  workingDirectory: FileAddress,
  environment: Map<String, String>,
  binary: Boolean,
  scope: CoroutineScope,
): RunOutput {
  val process = startProcess(command, args, workingDirectory, environment)
  val output = scope.produce(Dispatchers.IO) {
    val buffer = ByteArray(8192)
    while (true) {
      val count = process.inputStream.read(buffer)
      if (count < 0) break
      send(Blob(buffer.copyOf(count)))
    }
  }
  return RunOutput(output, scope.async(Dispatchers.IO) { process.waitFor() })
}

/** A real process in [workingDirectory], its standard error merged into its standard output. */
fun startProcess(command: String, args: List<String>, workingDirectory: FileAddress, environment: Map<String, String>): Process =
  ProcessBuilder(listOf(command) + args).directory(File(workingDirectory.path.joinToString()))
    .redirectErrorStream(true).apply { environment().putAll(environment) }.start()

interface WorkspaceRunAnythingProvider {
  /** The run task for the words typed after the provider's alias, run in [projectRoot]. */
  fun runTask(projectRoot: FileAddress, words: List<String>): RunTask
}

data class WorkspaceRunAnythingProviderEntity(override val eid: EID) : Entity {
  val provider by providerAttr

  companion object : EntityType<WorkspaceRunAnythingProviderEntity>(WorkspaceRunAnythingProviderEntity::class, ::WorkspaceRunAnythingProviderEntity) {
    val idAttr = attr<RunAnythingProviderId>()
    val providerAttr = attr<WorkspaceRunAnythingProvider>()
  }
}
