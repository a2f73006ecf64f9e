/*
 * Creates one Flutter engine when the process starts, runs its default Dart entrypoint, and
 * registers it in FlutterEngineCache under the id apex_engine, so later lookups by that id get the
 * running engine. onTerminate removes that cache entry.
 */
package org.lorrovo.apex.player

import android.app.Application
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

class MyApplication : Application() {
    
    lateinit var flutterEngine: FlutterEngine
    
    override fun onCreate() {
        super.onCreate()
        
        Log.v(TAG, "onCreate() - Initializing components")
        
        // A failure here is only logged, so flutterEngine stays uninitialized and any later read
        // of the lateinit property throws.
        try {
            flutterEngine = FlutterEngine(this)
            Log.v(TAG, "Flutter engine initialized.")
            
            // start execution of Dart code
            flutterEngine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
            )
            
            // cache it under a fixed ID
            FlutterEngineCache.getInstance().put("apex_engine", flutterEngine)
            
            Log.v(TAG, "Flutter engine initialized and cached with ID: apex_engine")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Flutter engine: ${e.message}", e)
        }
    }
    
    override fun onTerminate() {
        super.onTerminate()
        Log.v(TAG, "onTerminate() - Cleaning up Flutter engine")
        try {
            // Only the cache entry is removed here; this method does not destroy the engine.
            FlutterEngineCache.getInstance().remove("apex_engine")
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up Flutter engine: ${e.message}", e)
        }
    }
    
    companion object {
        private const val TAG = "MyApplication"
    }
}
