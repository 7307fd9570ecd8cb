package fleet.gradle.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.api.isWindows
import fleet.common.run.api.configuration
import fleet.common.run.api.projectDir
import fleet.common.topology.Filesystem
import fleet.gradle.protocol.GradleRunTask
import fleet.java.common.javaHomeFlow
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.coroutines.flow.first

/**
 * Run-task launcher entity that starts a Gradle task as a process on the host that owns the run
 * task's working directory.
 */
data class GradleLauncher(override val eid: EID) : RunTaskLauncher {
  companion object : EntityType<GradleLauncher>(GradleLauncher::class, ::GradleLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    val gradleTask = runTask.configuration<GradleRunTask>()
    val workspace = Filesystem.query(workingDir.hostId).first()
    val address = runTask.projectDir() ?: workingDir
    val javaHome = address.javaHomeFlow().first()
    /**
     * Java home comes from the project directory when the run task has one, otherwise from the
     * working directory. Output is read in binary mode except for Gradle test runs on a Windows
     * host.
     */
    return runGradleTask(task = gradleTask,
                         workingDir = workingDir,
                         javaHome = javaHome,
                         environment = runTask.environment) { executable, args, env ->
      runProcess(title = runTask.title,
                 command = executable,
                 args = args,
                 workingDirectory = workingDir,
                 environment = env,
                 binary = !(workspace.os.isWindows() && runTask.meta.containsKey("GRADLE_IS_TEST")),
                 scope = findPluginScope(GradleWorkspacePlugin))
    }
  }
}
