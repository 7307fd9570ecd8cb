package fleet.gradle.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin

/**
 * The plug-in that the host loads into its workspace.
 */
object GradleWorkspacePlugin : Plugin {
  /**
   * Both the run-task launcher and the v2 launcher are registered; the tests run Gradle through
   * each.
   */
  override fun ContributionScope.load() {
    gradleLauncher()
    gradleLauncherV2()
    gradleProjectConfigurator()
    gradleWorkspaceRunAnythingProvider()
  }
}
