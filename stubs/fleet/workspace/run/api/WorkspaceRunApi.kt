// Stand-in for the host editor's workspace run API.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import kotlinx.coroutines.*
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

/** A real process, its standard error merged into its standard output. */
fun startProcess(command: String, args: List<String>, workingDirectory: FileAddress, environment: Map<String, String>): Process =
  ProcessBuilder(listOf(command) + args).directory(File(workingDirectory.path.joinToString()))
    .redirectErrorStream(true).apply { environment().putAll(environment) }.start()

/** Output arrives as bytes, [binary] or not. */
fun runProcess(title: String, command: String, args: List<String>, workingDirectory: FileAddress,
               environment: Map<String, String>, binary: Boolean, scope: CoroutineScope): RunOutput {
  val process = startProcess(command, args, workingDirectory, environment)
  val output = scope.produce(Dispatchers.IO) {
    val buffer = ByteArray(4096)
    generateSequence { process.inputStream.read(buffer).takeIf { it >= 0 } }.forEach { send(Blob(buffer.copyOf(it))) }
  }
  return RunOutput(output, scope.async(Dispatchers.IO) { process.waitFor() })
}

interface WorkspaceRunAnythingProvider {
  fun runTask(projectRoot: FileAddress, words: List<String>): RunTask
}

data class WorkspaceRunAnythingProviderEntity(override val eid: EID) : Entity {
  val provider by providerAttr

  companion object : EntityType<WorkspaceRunAnythingProviderEntity>(WorkspaceRunAnythingProviderEntity::class, ::WorkspaceRunAnythingProviderEntity) {
    val idAttr = attr<RunAnythingProviderId>()
    val providerAttr = attr<WorkspaceRunAnythingProvider>()
  }
}
