/*
 * Runs app-wide setup when the process starts: it creates the shared Prefs instance and asks
 * Google Play services, in the background, to install or update the security provider, logging
 * rather than crashing when that fails.
 */
package de.torrilia.app

import android.app.Application
import android.util.Log
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import de.torrilia.app.net.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TorriLiaApp : Application() {
    /**
     * Assigned once in onCreate before any activity starts, so code reading it through the
     * Application can rely on it, while outside code cannot replace it.
     */
    lateinit var prefs: Prefs
        private set

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        // Sicherheitsprovider einmalig im IO-Kontext aktualisieren; ein Fehlschlag wird nur geloggt.
        CoroutineScope(Dispatchers.IO).launch {
            // installIfNeeded blocks while Play services does its work, so it runs off the main
            // thread and startup does not wait for it.
            try { ProviderInstaller.installIfNeeded(this@TorriLiaApp) }
            catch (e: GooglePlayServicesRepairableException) { Log.w("TorriLiaApp", "Sicherheitsprovider-Update nicht möglich (Play Services reparierbar): ${e.message}") }
            catch (e: GooglePlayServicesNotAvailableException) { Log.w("TorriLiaApp", "Sicherheitsprovider-Update nicht möglich (Play Services fehlt): ${e.message}") }
            catch (e: Exception) { Log.w("TorriLiaApp", "Sicherheitsprovider-Update fehlgeschlagen: ${e.message}") }
        }
    }
}
