/*
 * Registers how Gradle tasks run: a CLI launcher runs each task in a pseudo-terminal and finishes
 * it with the exit status, a debug modifier adds an init script before passing the task on, and an
 * app-start observer is attached to the same launcher id.
 */
package fleet.gradle.workspace

import fleet.common.debug.v2.regularDebugTaskLauncherModifier
import fleet.gradle.common.gradleLauncherID
import fleet.java.workspace.v2.waitForAppStartedObserver
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.Hacks
import fleet.workspace.run.api.pty.execWithPty
import fleet.workspace.run.api.v2.FinishReason
import fleet.workspace.run.api.v2.cliTaskLauncher
import fleet.workspace.run.api.v2.effectiveEnvironment
import fleet.workspace.run.api.v2.launcherModifier
import fleet.workspace.run.api.v2.withPTYOutput
import fleet.workspace.run.api.v2.workingDir

fun ContributionScope.gradleLauncherV2() {
  cliTaskLauncher(gradleLauncherID) { task ->
    val params = task.launcherParams
    runGradleTask(
      params.task,
      workingDir = workingDir,
      javaHome = params.javaHome,
      environment = effectiveEnvironment(),
      executor = { exec, args, env ->
        withPTYOutput {
          // The result of the pseudo-terminal run becomes the Exit finish reason, and the working
          // directory is read explicitly from the cliTaskLauncher receiver.
          execWithPty(exec, args, this@cliTaskLauncher.workingDir, env, completionSignal, hacks = Hacks(disableResize = true, fakeTtyBash = true)).let { statusHandler.finish(FinishReason.Exit(it)) }
        }
      }
    )
  }
  launcherModifier(gradleLauncherID, regularDebugTaskLauncherModifier) { task, _, taskLauncher ->
    val initScript = makeGradleScript()
    val launchParams = task.launcherParams
    // Copies the parameters, keeps the task's existing init scripts and adds the debug script
    // under a fixed key.
    val taskWithAddedInitScript = launchParams.copy(task = launchParams.task.copy(initScripts = launchParams.task.initScripts + ("jvmTasksDebugInitScript" to initScript)))
    taskLauncher(task.withLauncherParams(gradleLauncherID, taskWithAddedInitScript))
  }
  waitForAppStartedObserver(gradleLauncherID)
}
