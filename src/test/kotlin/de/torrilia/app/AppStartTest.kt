/*
 * Robolectric tests of what the app does at start: the open-lobby list, the device id, resuming or
 * dropping a stored session, and the update dialog with its download and installer. Each test sets
 * up games through the harness API, launches or resumes the app, then waits for German UI text and
 * checks prefs, logs or started intents.
 */
package de.torrilia.app

import android.content.Intent
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

class AppStartTest : AppHarness() {
    @Test
    fun theAppStartsWithTheOpenLobbies() {
        game(start = false)
        launch()
        waitFor("Ana · 2/4 Spieler")
        assertTrue(app.prefs.deviceId.matches(Regex("[0-9a-f]{32}")))
        assertTrue(!seen("Update verfügbar"))
        await("the provider update's warning") { ShadowLog.getLogsForTag("TorriLiaApp").any { it.type == Log.WARN } }
    }

    @Test
    fun reopeningResumesTheStoredSession() {
        val (_, bo) = game(start = false)
        app.prefs.lastIsSpectator = false
        resume(bo)
        waitFor("Lobby von Ana")
        waitFor("Bo")
    }

    @Test
    fun aSessionThatTheServerRejectsShowsItsNotice() {
        val (ana, _) = game()
        resume(ana)
        mapShown()
        // Only seat 0 may delete a game. StandInServer then answers every later call with that
        // token with 410 and "Das Spiel wurde gelöscht.", which the app must turn into this notice
        // and a cleared lastToken.
        api("action" to "delete_game", "t" to ana)
        waitFor("Diese Sitzung ist nicht mehr gültig")
        waitFor("Spiel erstellen")
        assertNull(app.prefs.lastToken)
    }
}

class UpdateNoticeTest : AppHarness(versionCode = 2) {
    @Test
    fun installDownloadsTheApkAndStartsTheInstaller() {
        launch()
        tap("Jetzt installieren")
        await("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://de.torrilia.app.fileprovider/apk/torrilia-update.apk", intent.data.toString())
        assertEquals("stand-in apk", File(app.cacheDir, "apk/torrilia-update.apk").readText())
    }

    @Test
    fun theInstalledVersionIsNotOfferedAgain() {
        // With the installed version raised to the advertised 2, nothing is newer, so no dialog
        // may appear. settle runs before the negative check so that a late dialog would still be
        // caught.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        game(start = false)
        launch()
        waitFor("Ana · 2/4 Spieler")
        settle()
        assertTrue(!seen("Update verfügbar"))
    }

    @Test
    fun aFailedDownloadShowsItsErrorAndLaterCloses() {
        // The website URL points at a path StandInServer does not know, so the APK download gets
        // its 404.
        launch(website = "${server.url}/missing")
        tap("Jetzt installieren")
        waitFor("Download fehlgeschlagen (HTTP 404).")
        tap("Später")
        await("the dialog to close") { !seen("Update verfügbar") }
    }
}
