package de.torrilia.app.net

import android.util.Log
import java.security.KeyStore
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TrustManager, der zunächst dem normalen System-Vertrauensspeicher des Geräts
 * vertraut.
 *
 * Scheitert die normale Prüfung mit einer CertificateException, wird die
 * übertragene Kette zusätzlich gegen die in der App eingebetteten
 * Root-Zertifikate und die System-Anker geprüft.
 */
internal class ResilientTrustManager(
    private val extraTrustAnchors: List<X509Certificate>,
) : X509TrustManager {

    /**
     * A null KeyStore selects the platform's default trust store; first() throws if the factory
     * offers no X509TrustManager.
     */
    private val systemTrustManager: X509TrustManager = run {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Client chains are checked only against the system store; the embedded anchors affect
        // server chains alone.
        systemTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            // 1) Normale Prüfung gegen den System-Vertrauensspeicher.
            systemTrustManager.checkServerTrusted(chain, authType)
        } catch (systemFailure: CertificateException) {
            // 2) Gleiche Prüfung, aber mit den eingebetteten Ankern
            //    zusätzlich zu den normalen System-Ankern.
            try {
                // Any exception counts as a failed fallback, including PKIXParameters rejecting an
                // empty anchor set.
                validateWithExtraAnchor(chain)
            } catch (fallbackFailure: Exception) {
                // The system exception is rethrown rather than the fallback's, so callers see the
                // same failure as without the fallback; the fallback cause is only logged.
                throw systemFailure.also {
                    // Hilft beim Zurückverfolgen, warum auch die zweite
                    // Prüfung (gegen die eingebaute Root-CA) scheitert.
                    Log.e(
                        "TorriLiaTrust",
                        "System-Prüfung UND Zusatzprüfung mit den eingebetteten Root-Zertifikaten " +
                            "fehlgeschlagen. Empfangene Zertifikatskette (${chain.size} Zertifikate): " +
                            chain.joinToString(" | ") { "subject=${it.subjectX500Principal}, issuer=${it.issuerX500Principal}" },
                        fallbackFailure,
                    )
                }
            }
        }
    }

    private fun validateWithExtraAnchor(chain: Array<out X509Certificate>) {
        val certFactory = CertificateFactory.getInstance("X.509")
        // The path keeps the order in which the chain was received.
        val certPath = certFactory.generateCertPath(chain.toList())
        val anchors = LinkedHashSet<TrustAnchor>()
        extraTrustAnchors.forEach { anchors.add(TrustAnchor(it, null)) }
        // Zusätzlich alle vom System akzeptierten Aussteller als Anker.
        systemTrustManager.acceptedIssuers.forEach { anchors.add(TrustAnchor(it, null)) }

        val params = PKIXParameters(anchors).apply { isRevocationEnabled = false }
        val validator = CertPathValidator.getInstance("PKIX")
        validator.validate(certPath, params)
    }

    /**
     * Only system issuers are advertised; the embedded anchors are not listed here.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrustManager.acceptedIssuers
}
