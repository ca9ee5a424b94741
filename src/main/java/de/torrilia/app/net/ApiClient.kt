package de.torrilia.app.net

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import de.torrilia.app.data.GameState
import de.torrilia.app.data.MapData
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal fun parseCertificate(pem: String): X509Certificate {
    val certFactory = CertificateFactory.getInstance("X.509")
    return certFactory.generateCertificate(
        java.io.ByteArrayInputStream(pem.trim().toByteArray(Charsets.US_ASCII))
    ) as X509Certificate
}

/**
 * Torrilia HTTP-Client: spricht das remote api.php direkt an.
 */
class ApiClient(private val prefs: Prefs) {

    // Eingebettetes Root-Zertifikat für den ResilientTrustManager.
    private val trustManager = ResilientTrustManager(
        listOf(parseCertificate(
            "-----BEGIN CERTIFICATE-----\n" +
                "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                "-----END CERTIFICATE-----\n" +
                ""
        )))

    private val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustManager), null)
    }

    internal val client = OkHttpClient.Builder()
        .sslSocketFactory(sslContext.socketFactory, trustManager)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val baseUrl = System.getProperty("torrilia.baseUrl", "https://game-server.example").trimEnd('/')
    private val apiUrl = "$baseUrl/api.php"

    // ---------- Version / Update ----------

    /**
     * Erste Zeile von version.txt ist der Integer, der Rest wird ignoriert.
     */
    suspend fun fetchRemoteVersionCode(): Int = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl/version.txt").get().build()
        val (status, body) = executeWithStatus(req)
        if (status !in 200..299) {
            throw ApiException("version.txt nicht erreichbar (HTTP $status).", status)
        }
        body.trim().lineSequence().firstOrNull()?.trim()?.toIntOrNull()
            ?: throw ApiException("version.txt hat ein unerwartetes Format.")
    }

    /**
     * Platziert die APK im Cache-Ordner und ruft den System-Installer an.
     */
    suspend fun downloadAndInstallUpdate(context: Context, downloadUrl: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(downloadUrl).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("Download fehlgeschlagen (HTTP ${resp.code}).", resp.code)
            val body = resp.body ?: throw ApiException("Leere Antwort beim Download.")
            val cacheDir = File(context.cacheDir, "apk").apply { mkdirs() }
            val apkFile = File(cacheDir, "torrilia-update.apk")
            apkFile.outputStream().use { body.byteStream().copyTo(it) }

            val fileUri = FileProvider.getUriForFile(
                context,
                "de.torrilia.app.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            withContext(Dispatchers.Main) {
                context.startActivity(intent)
            }
        }
    }

    // ---------- Spiel-API ----------

    suspend fun fetchMap(): MapData = withContext(Dispatchers.IO) {
        parseMap(getRaw(mapOf("action" to "map")))
    }

    suspend fun fetchMeta(): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(getRaw(mapOf("action" to "meta")))
    }

    suspend fun lookupInvite(invite: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(getRaw(mapOf(
            "action" to "lookup_invite",
            "invite" to invite,
            "device" to prefs.deviceId
        ))).also { failOnError(it) }
    }

    suspend fun createGame(name: String, difficulty: String, startMode: String): JSONObject =
        withContext(Dispatchers.IO) {
            JSONObject(postRaw(mapOf(
                "action" to "create_game",
                "name" to name,
                "difficulty" to difficulty,
                "start_mode" to startMode,
                "device" to prefs.deviceId
            ))).also { failOnError(it) }
        }

    suspend fun joinGame(invite: String, name: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(postRaw(mapOf(
            "action" to "join_game",
            "invite" to invite,
            "name" to name,
            "device" to prefs.deviceId
        ))).also { failOnError(it) }
    }

    suspend fun spectateGame(invite: String, name: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(postRaw(mapOf(
            "action" to "spectate_game",
            "invite" to invite,
            "name" to name
        ))).also { failOnError(it) }
    }

    suspend fun state(token: String): GameState = withContext(Dispatchers.IO) {
        val raw = executeWithStatus(getRequest(mapOf("action" to "state", "t" to token)))
        val obj = JSONObject(raw.second)
        failOnError(obj, raw.first)
        parseGameState(raw.second)
    }

    suspend fun action(token: String, action: String, params: Map<String, String> = emptyMap()): GameState =
        withContext(Dispatchers.IO) {
            val raw = executeWithStatus(postRequest(params + mapOf("action" to action, "t" to token)))
            val obj = JSONObject(raw.second)
            failOnError(obj, raw.first)
            parseGameState(raw.second)
        }

    suspend fun deleteGame(token: String) {
        withContext(Dispatchers.IO) {
            val raw = executeWithStatus(postRequest(mapOf("action" to "delete_game", "t" to token)))
            failOnError(JSONObject(raw.second), raw.first)
        }
    }

    // ---------- Low Level ----------

    private fun failOnError(obj: JSONObject) {
        if (obj.has("error")) throw ApiException(obj.getString("error"))
    }

    private fun failOnError(obj: JSONObject, httpStatus: Int) {
        if (obj.has("error")) throw ApiException(obj.getString("error"), httpStatus)
    }

    private fun getRaw(params: Map<String, String>): String = execute(getRequest(params))
    private fun postRaw(params: Map<String, String>): String = execute(postRequest(params))

    private fun getRequest(params: Map<String, String>): Request {
        val builder = apiUrl.toHttpUrlOrNull()?.newBuilder()
            ?: error("Ungültige BASE_URL: $apiUrl")
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return Request.Builder().url(builder.build()).get().build()
    }

    private fun postRequest(params: Map<String, String>): Request {
        val form = FormBody.Builder()
        params.forEach { (k, v) -> form.add(k, v) }
        return Request.Builder().url(apiUrl).post(form.build()).build()
    }

    private fun execute(req: Request): String = executeWithStatus(req).second

    private fun executeWithStatus(req: Request): Pair<Int, String> {
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) {
                throw ApiException("Leere Antwort vom Server (HTTP ${resp.code}).", resp.code)
            }
            return resp.code to body
        }
    }
}
