package fleet.gradle.workspace

import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfigurator

/**
 * Discovers Gradle project directories from the locations of Gradle build scripts.
 */
internal class GradleProjectConfigurator : ProjectConfigurator {

  /**
   * Both Groovy and Kotlin DSL build scripts mark a Gradle project directory.
   */
  override fun getProjectFilePatterns(): List<Pattern> {
    return listOfNotNull(Pattern("*.gradle"),
                         Pattern("*.gradle.kts")
    )
  }

  // Skips matches named `.gradle`
  fun filterMatches(matches: Set<FileAddress>): Collection<FileAddress> =
    matches.filter { it.name != ".gradle" }

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // Match files share a parent when they sit in one directory, so the set removes duplicates;
    // rootDirectories() then reduces the set, and a match without a parent is dropped.
    return filterMatches(matches).mapNotNull { it.parent }.toSet().rootDirectories()
  }

  /**
   * Nothing is set up per project root here.
   */
  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {}
}
