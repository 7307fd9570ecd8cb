// Stand-in for the host editor's Java launch support.
package fleet.java.workspace.v2

import fleet.kernel.plugins.ContributionScope
import fleet.workspace.run.api.v2.LauncherId
import java.util.concurrent.ConcurrentHashMap

val appStartedObservers: MutableSet<LauncherId<*>> = ConcurrentHashMap.newKeySet()

fun ContributionScope.waitForAppStartedObserver(id: LauncherId<*>) {
  appStartedObservers += id
}
