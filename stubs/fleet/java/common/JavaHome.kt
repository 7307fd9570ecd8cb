// Stand-in for the host editor's Java support: the JDK that runs the host.
package fleet.java.common

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

fun FileAddress.javaHomeFlow(): Flow<FileAddress?> = flowOf(FileAddress(hostId, ProtocolPath(System.getProperty("java.home"))))
