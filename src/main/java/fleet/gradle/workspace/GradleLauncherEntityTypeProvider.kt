/*
 * Supplies four entity types through EntityTypeProvider: the launcher, both preprocessors and the
 * test output processor.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GradleLauncherEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(GradleLauncher, GradleTestPreprocessor, GradleTestOutputProcessor, AddDebugParametersPreprocessor)
}
