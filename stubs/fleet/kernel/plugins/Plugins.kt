// Stand-in for the host editor's plug-in API.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.*
import kotlinx.coroutines.*
import java.util.concurrent.ConcurrentHashMap

interface Plugin {
  fun ContributionScope.load()
}

class ContributionScope(val coroutineScope: CoroutineScope) {
  fun <E : Entity> new_(entity: EntityType<E>, _init: EntityBuilder.(EntityBuilder) -> Unit): E = entity.new(_init)

  fun <T> withDefaultPart(part: Int, body: () -> T): T = body()
}

private val pluginScopes = ConcurrentHashMap<Plugin, CoroutineScope>()

fun loadPlugin(plugin: Plugin, scope: CoroutineScope) {
  pluginScopes[plugin] = scope
  with(plugin) { ContributionScope(scope).load() }
}

fun findPluginScope(plugin: Plugin): CoroutineScope = pluginScopes.getValue(plugin)

fun worker(scope: ContributionScope, body: suspend () -> Unit) {
  scope.coroutineScope.launch { body() }
}

fun worker(scope: ContributionScope, name: String, body: suspend () -> Unit) {
  scope.coroutineScope.launch(CoroutineName(name)) { body() }
}
