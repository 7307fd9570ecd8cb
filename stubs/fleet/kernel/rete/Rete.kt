// Stand-in for the host editor's reactive queries.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class Query<T>(val matches: Flow<List<T>>)

@Suppress("UNCHECKED_CAST")
fun <E : Entity> each(type: EntityType<E>): Query<E> = Query(Db.state.map { it.keys.filter(type.kClass::isInstance) as List<E> })

/** Runs [body] once for every match, those there now and those that come later. */
suspend fun <T> launchOnEach(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val seen = HashSet<T>()
  query.matches.collect { matches -> matches.filter(seen::add).forEach { launch { body(it) } } }
}

suspend fun <T> Query<T>.first(): T = matches.first { it.isNotEmpty() }.first()
