/*
 * Tests of the Gradle run-anything provider and of the task-list cache. They cover running gradle
 * words as a command, storing task paths in GradleTasksCache for a project root, dropping that
 * entry on a Gradle import notification, and storing nothing when Gradle fails. Cache and request
 * entities live in the stubs' in-memory store, so the tests read them back directly.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.ImportNotification
import fleet.common.fs.SharedProjectRootEntity
import fleet.gradle.common.GradleTasksCache
import fleet.gradle.common.GradleTasksRequestEntity
import fleet.kernel.change
import host.Editor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class GradleRunAnythingTest {
  private val sample = Editor.localAddress("sample")

  @Test
  fun `gradle words run as tasks and options through the provider`() = runBlocking {
    val run = Editor.runAnything(sample, "gradle", listOf("compileJava", "--info"))
    assertEquals(0, run.exitCode)
    assertTrue(":compileJava" in run.console && "All projects evaluated." in run.console)
  }

  @Test
  fun `task list is cached for its root, and a Gradle change with pending changes drops it`() = runBlocking {
    val root = Editor.requestTasks(sample)
    // The !! fails the test when no list was stored for the root.
    val tasks = GradleTasksCache.byProjectRoot(root)!!.tasks
    assertTrue(tasks.containsAll(listOf(":compileJava", ":test", ":jar")))
    // Each task path must appear only once.
    assertEquals(tasks.distinct(), tasks)
    // The root's request is deleted once its list is stored.
    assertNull(entity(GradleTasksRequestEntity.sharedProjectRootEntityAttr, root))

    val other = Editor.localAddress("src")
    // A second root gets a cache entry set by hand, to show which notifications leave other roots
    // alone.
    val otherRoot = SharedProjectRootEntity.new { it[SharedProjectRootEntity.fileAddressAttr] = other }
    change { GradleTasksCache.update(otherRoot, listOf(":x"), this) }
    // Only the third notification names the sample root with a Gradle id and pending changes. The
    // first is for Maven and the second has no pending changes, and both are for the other root.
    Editor.autoImport.publish(ImportNotification(other, "maven", hasPendingChanges = true))
    Editor.autoImport.publish(ImportNotification(other, "GRADLE", hasPendingChanges = false))
    Editor.autoImport.publish(ImportNotification(sample, "Gradle", hasPendingChanges = true))
    assertTrue(Editor.tasksCacheGone(root))
    // The other root's entry survives both of its notifications.
    assertNotNull(GradleTasksCache.byProjectRoot(otherRoot))
  }

  @Test
  fun `a failing Gradle stores no task list and leaves the request`(@TempDir dir: Path) = runBlocking {
    Files.copy(Path.of("sample/gradlew"), dir.resolve("gradlew"), StandardCopyOption.COPY_ATTRIBUTES)
    // This script does not parse, so Gradle fails while listing tasks.
    Files.writeString(dir.resolve("build.gradle"), "this is not {")
    val root = Editor.requestTasks(Editor.localAddress(dir.toString()))
    assertNull(GradleTasksCache.byProjectRoot(root))
    // The request stays, because only a stored list deletes it.
    assertNotNull(entity(GradleTasksRequestEntity.sharedProjectRootEntityAttr, root))
  }
}
