/*
 * Holds the one running MeshForegroundService for the whole process; the service registers itself
 * on creation and clears itself on destruction, and isConnected follows each call.
 */
package com.beldarex.mesh.di

import com.beldarex.mesh.service.MeshForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MeshServiceHolder {
    /**
     * Volatile so that current() on any thread sees the latest reference set by onServiceCreated
     * or onServiceDestroyed.
     */
    @Volatile
    private var service: MeshForegroundService? = null
    
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    var appContainer: AppContainer? = null
    
    fun current(): MeshForegroundService? {
        return service
    }
    
    fun onServiceCreated(service: MeshForegroundService) {
        this.service = service
        _isConnected.value = true
    }
    
    fun onServiceDestroyed() {
        service = null
        _isConnected.value = false
    }
}
