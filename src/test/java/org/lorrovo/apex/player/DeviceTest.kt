/*
 * Exercises the player activity's communicate channel for device and app services: TV detection,
 * the wakelock and audio focus, toasts and the media title, external player launch, app exit, the
 * database key, the CA bundle and setMedia's proxy descriptor. Each test launches a fresh Host.
 * ask sends one script line naming a channel method and returns only the lines the app printed
 * after it. reply strips the "reply <method> " prefix from the first of those lines, and status
 * parses the testWakelockStatus reply as a JSON object. Robolectric shadows let tests set system
 * features and UI mode, and read back audio focus requests, started activities, toasts and log
 * entries.
 */
package org.lorrovo.apex.player

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.Toast
import app.dbkey.SharedUtilities
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val ch = "org.lorrovo.player/communicate"
    private lateinit var host: Host
    private val activity get() = host.activity
    /**
     * The package manager shadow lets tests switch features such as leanback on and off per test.
     */
    private val packages get() = shadowOf(activity.packageManager)
    /**
     * The audio manager shadow records the last requested and abandoned focus requests.
     */
    private val audio get() = shadowOf(activity.getSystemService(AudioManager::class.java))

    @Before
    fun launch() {
        host = Host(echo = false).launch()
    }

    /** Calls [method] as Flutter does; answers what the app printed in return. */
    private fun ask(method: String, args: String = ""): List<String> {
        // Records the output length first, so only the lines produced by this one call are
        // returned.
        val from = host.output.size
        host.step("$ch $method $args")
        return host.output.drop(from)
    }

    /**
     * Takes only the first line, so methods that also push a message back to Flutter are reduced
     * to their reply.
     */
    private fun reply(method: String, args: String = "") = ask(method, args).first().removePrefix("reply $method ")

    private fun status() = JsonParser.parseString(reply("testWakelockStatus")).asJsonObject

    private fun prefs(name: String) = activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    @Config(qualifiers = "xhdpi")
    fun deviceAndAppInfo() {
        assertEquals(listOf("reply isAndroidTV false"), ask("isAndroidTV"))
        assertEquals("\"${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}\"", reply("checkOS"))
        // getFlutterVersion and getBuildTime reply null and deliver their value as a separate call
        // back on the same channel.
        assertEquals(listOf("reply getFlutterVersion null", "flutter $ch flutterVersion \"3.24.0\""), ask("getFlutterVersion"))
        assertEquals(listOf("reply getBuildTime null", "flutter $ch buildTime \"2026-12-16 00:00\""), ask("getBuildTime"))
        // The xhdpi qualifier on this test makes the reported density 2.0.
        assertEquals(listOf("reply getDisplayDensity null", "flutter $ch displayDensity 2.0"), ask("getDisplayDensity"))
        assertTrue(reply("getMemoryFootprint").toLong() > 0)
        assertEquals("\"\"", reply("getCodecList"))
        // fireKeyBoard answers its initialValue, and an empty string when called without
        // arguments.
        assertEquals("\"abc\"", reply("fireKeyBoard", """{"initialValue": "abc"}"""))
        assertEquals("\"\"", reply("fireKeyBoard"))
        assertEquals("null", reply("debugInputLatency", """{"keyCode": 21, "keyName": "left", "flutterTime": ${System.currentTimeMillis()}}"""))
        val status = status()
        // Before any wakelock call, the status already reports the wakelock enabled, the flag set
        // and playback on.
        assertTrue(status["wakelockEnabled"].asBoolean && status["flagSet"].asBoolean && status["isPlaying"].asBoolean)
        // windowFlags must mirror the window's real attribute flags.
        assertEquals(activity.window.attributes.flags, status["windowFlags"].asInt)
        assertFalse(status["isAndroidTV"].asBoolean)
    }

    @Test
    fun androidTvIsAnyTvSignal() {
        val ui = shadowOf(activity.getSystemService(UiModeManager::class.java))
        // A television UI mode alone is enough for isAndroidTV to answer true.
        ui.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals("true", reply("isAndroidTV"))
        // testWakelockStatus goes by SharedUtilities.isAndroidTv: the leanback feature only.
        assertFalse(status()["isAndroidTV"].asBoolean)
        ui.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY, true)
        // The leanback-only feature alone also counts.
        assertEquals("true", reply("isAndroidTV"))
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY, false)
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // So does the plain leanback feature, and this is the one signal that also turns the
        // status flag true.
        assertEquals("true", reply("isAndroidTV"))
        assertTrue(status()["isAndroidTV"].asBoolean)
    }

    @Test
    fun wakelockFollowsTheCalls() {
        // Reads FLAG_KEEP_SCREEN_ON from the window attributes each time it is called, so it
        // reflects the latest call.
        val keepOn = { activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0 }
        assertEquals("true", reply("disableNativeWakelock"))
        assertFalse(keepOn())
        assertEquals("false", reply("isNativeWakelockEnabled"))
        assertEquals("true", reply("enableNativeWakelock"))
        assertTrue(keepOn())
        assertEquals("true", reply("isNativeWakelockEnabled"))
        // Off a TV device the wakelock calls never request audio focus.
        assertNull(audio.lastAudioFocusRequest)
    }

    @Test
    fun wakelockHoldsAudioFocusOnTv() {
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ask("enableNativeWakelock")
        // With leanback present, enabling the wakelock requests audio focus; disabling must
        // abandon that same request object.
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        assertNotNull(request)
        ask("disableNativeWakelock")
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun messages() {
        // The "short" argument is the string "true" or "false" and picks the toast duration.
        assertEquals(listOf("reply showToast null", "toast Saved"), ask("showToast", """{"message": "Saved", "short": "true"}"""))
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        assertEquals(listOf("reply showToast null", "toast Later"), ask("showToast", """{"message": "Later", "short": "false"}"""))
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // setMediaTitle sets the activity title and stores it as currentMediaTitle in the LORROVO
        // preferences.
        assertEquals("null", reply("setMediaTitle", """{"title": "Film"}"""))
        assertEquals("Film", activity.title)
        assertEquals("Film", prefs("LORROVO").getString("currentMediaTitle", null))
        // hideBuffering is forwarded to Flutter with the reason android_hide.
        assertEquals(listOf("reply hideBuffering null", "flutter $ch hideBuffering {\"reason\":\"android_hide\"}"), ask("hideBuffering"))
    }

    @Test
    fun externalPlayerStartsWhenInstalled() {
        val vlc = ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity")
        // Registers an activity that handles a view intent for http video, so the package lookup
        // finds a player to start.
        packages.addActivityIfNotPresent(vlc)
        packages.addIntentFilterForActivity(vlc, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataType("video/*")
        })
        val url = "http://127.0.0.1:8080/a.mp4"
        // launchVlcWithIntent passes the url, the given mime type and the title through in the
        // intent.
        assertEquals("true", reply("launchVlcWithIntent", """{"url": "$url", "title": "Film", "mimeType": "video/mp4"}"""))
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("org.videolan.vlc", Intent.ACTION_VIEW, url, "video/mp4", "Film"),
            listOf(started.`package`, started.action, started.dataString, started.type, started.getStringExtra("title")))
        // launchVlcExternallyNative takes only a url; the intent gets a video wildcard type and a
        // fixed title.
        assertEquals("true", reply("launchVlcExternallyNative", """{"url": "$url"}"""))
        started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("org.videolan.vlc", url, "video/*", "MediaBox Video"),
            listOf(started.`package`, started.dataString, started.type, started.getStringExtra("title")))
    }

    @Test
    fun externalPlayerMissingAnswersFalseOrError() {
        val url = """{"url": "http://127.0.0.1:8080/a.mp4"}"""
        // With no such activity installed, both launches answer false.
        assertEquals("false", reply("launchVlcWithIntent", url))
        assertEquals("false", reply("launchVlcExternallyNative", url))
        // Without a url, launchVlcWithIntent still answers false, while launchVlcExternallyNative
        // answers an INVALID_ARGUMENT error.
        assertEquals("false", reply("launchVlcWithIntent"))
        assertEquals(listOf("error launchVlcExternallyNative INVALID_ARGUMENT URL argument missing"), ask("launchVlcExternallyNative"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun requestAppExitFinishes() {
        // requestAppExit answers true and finishes the activity.
        assertEquals("true", reply("requestAppExit"))
        assertTrue(activity.isFinishing)
    }

    /**
     * The key arrives as a JSON array of numbers, each converted to a byte.
     */
    private fun key() = JsonParser.parseString(reply("getDatabaseEncryptionKey")).asJsonArray.map { it.asByte }

    @Test
    fun secretsAndFiles() {
        val key = key()
        // The key is 32 bytes and comes back the same on a second call, so it is stored rather
        // than made anew.
        assertEquals(32, key.size)
        assertEquals(key, key())
        // getCaBundlePath copies the bundled asset into a certs directory under filesDir and
        // writes the SHA-256 of the copied bytes alongside it.
        val certs = File(activity.filesDir, "certs")
        assertEquals("\"${File(certs, "cacert.pem").absolutePath}\"", reply("getCaBundlePath"))
        val pem = activity.assets.open("flutter_assets/assets/cacert.pem").readBytes()
        assertArrayEquals(pem, File(certs, "cacert.pem").readBytes())
        // Two lower-case hex digits per digest byte, as the stored hash file must read.
        val sha = MessageDigest.getInstance("SHA-256").digest(pem).joinToString("") { "%02x".format(it) }
        assertEquals(sha, File(certs, "cacert.sha256").readText())
    }

    @Test
    fun undecryptableStoredKeyIsAnErrorAndStaysStored() {
        // Makes sure a key is stored before its stored form is overwritten.
        key()
        val stored = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
        // commit writes synchronously, so the next call is certain to read the replaced value.
        prefs("org.lorrovo.database.key.prefs").edit().putString("encrypted_key", stored).commit()
        assertEquals(listOf("error getDatabaseEncryptionKey DB_KEY_ERROR Failed to load database encryption key"),
            ask("getDatabaseEncryptionKey"))
        // A failed load leaves the stored value as it was; it is not replaced by a new key.
        assertEquals(stored, prefs("org.lorrovo.database.key.prefs").getString("encrypted_key", null))
    }

    @Test
    fun caBundleIsRewrittenOnlyWhenItChanged() {
        ask("getCaBundlePath")
        val bundle = File(activity.filesDir, "certs/cacert.pem")
        // Backdates the copy; an unchanged hash means the second call must not rewrite the file,
        // so the timestamp stays.
        bundle.setLastModified(1_000_000)
        ask("getCaBundlePath")
        assertEquals(1_000_000, bundle.lastModified())
        // Once the stored hash no longer matches, the next call rewrites the bundle from the
        // asset.
        File(activity.filesDir, "certs/cacert.sha256").writeText("old")
        bundle.writeText("old")
        ask("getCaBundlePath")
        assertArrayEquals(activity.assets.open("flutter_assets/assets/cacert.pem").readBytes(), bundle.readBytes())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any method the channel does not know answers notImplemented.
        assertEquals(listOf("notImplemented fooBar"), ask("fooBar"))
    }

    @Test
    fun localProxyDescriptorGivesTheOriginalUrl() {
        val proxy = """"mediaId": "m1", "localUrl": "http://127.0.0.1:8080/p/m1", "originalUrl": "https://cdn.example/m1.mp4", "mediaType": "vod""""
        // With host and port present (the port even given as a double), the descriptor parses and
        // its originalUrl is what gets stored, with the proxy flag on.
        ask("setMedia", """{"URL": "http://127.0.0.1:8080/p/m1", "localProxy": {$proxy, "host": "127.0.0.1", "port": 8080.0}}""")
        assertEquals("https://cdn.example/m1.mp4", prefs("LORROVO").getString("currentUrl", null))
        assertTrue(prefs("LORROVO").getBoolean("lastLocalProxyEnabled", false))
        // Lets the first switch finish, so the second setMedia is not queued behind it, since a
        // queued call stores nothing.
        host.step("wait 1000")
        // Without a host the descriptor does not parse: the URL itself is saved.
        ask("setMedia", """{"URL": "http://127.0.0.1:8080/p/m2", "localProxy": {$proxy, "port": 8080}}""")
        assertEquals("http://127.0.0.1:8080/p/m2", prefs("LORROVO").getString("currentUrl", null))
        assertFalse(prefs("LORROVO").getBoolean("lastLocalProxyEnabled", true))
    }

    @Test
    fun logErrorNamesItsContext() {
        val e = IllegalStateException("boom")
        // logError writes "ERROR [context]: message"; an empty context drops the brackets, and the
        // throwable is attached to the log entry.
        SharedUtilities.logError("T", "failed", e, "Wakelock")
        SharedUtilities.logError("T", "plain", null, "")
        val logs = ShadowLog.getLogsForTag("T")
        assertEquals(listOf("ERROR [Wakelock]: failed", "ERROR: plain"), logs.map { it.msg })
        assertEquals(listOf(Log.ERROR, Log.ERROR), logs.map { it.type })
        assertSame(e, logs[0].throwable)
    }
}
