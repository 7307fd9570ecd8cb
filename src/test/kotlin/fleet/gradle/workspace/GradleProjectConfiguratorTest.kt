/*
 * Tests of gradleProjectConfigurator. The first checks which directories discovery reports in a
 * temporary file tree. The second checks what registering its contributions leaves in the shared
 * registries and the entity store.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.entities
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JAVA_TOOLCHAIN_KIND
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.api.PromptOpeningProjectEntity
import fleet.plugins.smartMode.workspace.api.SettingsWorker
import fleet.plugins.smartMode.workspace.api.projectConfigurators
import fleet.plugins.smartMode.workspace.api.settingsWorkers
import fleet.toolchain.workspace.api.toolchainBindings
import host.Editor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class GradleProjectConfiguratorTest {
  @Test
  fun `discovery finds the directories of the topmost Gradle build scripts`(@TempDir dir: Path) = runBlocking {
    // Directory a has both scripts and a sub-project below it, b/c has only a Kotlin script, and d
    // has no build script. Because a/sub lies under a, it must not be reported.
    for (file in listOf("a/build.gradle", "a/settings.gradle", "a/sub/build.gradle.kts", "b/c/build.gradle.kts", "d/notes.txt")) {
      Files.createDirectories(dir.resolve(file).parent)
      Files.createFile(dir.resolve(file))
    }
    // This directory inside a must not be reported either.
    Files.createDirectories(dir.resolve("a/.gradle"))
    // Each found address becomes its path text, so it can be compared with paths under the
    // temporary folder.
    val found = Editor.discover(Editor.localAddress(dir.toString())).map { it.path.joinToString() }
    assertEquals(setOf("$dir/a", "$dir/b/c"), found.toSet())
    // The size check catches a directory reported twice, which the set comparison alone would not
    // show.
    assertEquals(2, found.size)
  }

  @Test
  fun `contributions run twice keep one prompt and register the configurator, settings keys and toolchain`() {
    // The value is discarded, so only its initialization matters here. The direct call below then
    // contributes again into a fresh scope.
    Editor.autoImport
    ContributionScope(CoroutineScope(Dispatchers.Default)).gradleProjectConfigurator()
    assertEquals(1, entities(PromptOpeningProjectEntity.configuratorIdAttr, GRADLE_CONFIGURATOR_ID).size)
    // Each map value pairs the settings namespace with the configurator, so first is the
    // namespace.
    assertEquals("intellij", projectConfigurators.getValue(GRADLE_CONFIGURATOR_ID).first)
    assertTrue(SettingsWorker("intellij", setOf("gradle.user.home", "gradle.autoImportOnSave"), GRADLE_CONFIGURATOR_ID) in settingsWorkers)
    // Each binding must use the Java home key and kind and list the Gradle id exactly once.
    assertTrue(toolchainBindings.all { it.key == JAVA_HOME_TOOLCHAIN_KEY && it.kind == JAVA_TOOLCHAIN_KIND && it.configuratorIds == listOf(GRADLE_CONFIGURATOR_ID) })
  }
}
