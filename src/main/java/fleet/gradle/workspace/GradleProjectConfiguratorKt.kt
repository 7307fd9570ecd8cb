@file:JvmName("GradleProjectConfiguratorKt")

package fleet.gradle.workspace

import com.jetbrains.rhizomedb.entity
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JAVA_TOOLCHAIN_KIND
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.api.PromptOpeningProjectEntity
import fleet.plugins.smartMode.workspace.api.createProjectRootSettingsWorker
import fleet.plugins.smartMode.workspace.api.projectConfigurator
import fleet.toolchain.workspace.api.bindToolchain

fun ContributionScope.gradleProjectConfigurator() {

    // Only the listed settings keys are handled by this worker.
    createProjectRootSettingsWorker("intellij", setOf("gradle.user.home", "gradle.autoImportOnSave"), GRADLE_CONFIGURATOR_ID)

    // Creates the Gradle prompt-opening entity only if none exists yet.
    if (entity(PromptOpeningProjectEntity.configuratorIdAttr, GRADLE_CONFIGURATOR_ID) == null) withDefaultPart(2) {
        PromptOpeningProjectEntity.new {
            it[PromptOpeningProjectEntity.configuratorIdAttr] = GRADLE_CONFIGURATOR_ID
        }
    }

    projectConfigurator(GRADLE_CONFIGURATOR_ID, "intellij", GradleProjectConfigurator())

    // Java home toolchains are bound to the Gradle configurator, so Gradle projects resolve their
    // JDK through it.
    bindToolchain(JAVA_HOME_TOOLCHAIN_KEY, JAVA_TOOLCHAIN_KIND) {
        configurator(GRADLE_CONFIGURATOR_ID)
    }
}
