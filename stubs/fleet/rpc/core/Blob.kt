// Stand-in for the host editor's RPC layer.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
