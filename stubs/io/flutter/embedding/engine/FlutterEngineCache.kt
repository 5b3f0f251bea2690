// Stand-in for Flutter's engine cache (the host is not served): engines kept by id.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = java.util.concurrent.ConcurrentHashMap<String, FlutterEngine>()

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
