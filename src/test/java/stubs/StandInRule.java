package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a StandInServer for one test with an empty data folder, makes https connections trust
 * only its certificate, and points the library's hosts at it: the API server over http, the
 * analytics, storage and geocoding hosts over https. As a @Rule it runs before the test idles
 * the main looper past the library's start.
 */
public class StandInRule extends ExternalResource {
    public StandInServer server;
    public File dataDir;

    @Override
    protected void before() throws Throwable {
        dataDir = Files.createTempDirectory("standin").toFile();
        File keyStore = new File(System.getProperty("basedir", "."), StandInServer.KEY_STORE);
        server = new StandInServer(InetAddress.getLoopbackAddress(), 0, 0, dataDir, keyStore);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", StandInServer.loadKeyStore(keyStore).getCertificate("localhost"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        PreferencesHolder preferences = new PreferencesHolder(RuntimeEnvironment.getApplication());
        preferences.putString(RestClientConfiguration.API_SERVER_HOST, httpHost());
        preferences.putBoolean("DMA_USE_HTTPS_REST", false);
        preferences.putBoolean("DMA_USE_HTTPS_REST_ANDROID9", false);
        preferences.putString(RestClientConfiguration.GA_SERVER_HOST, httpsHost());
        preferences.putString(RestClientConfiguration.STORAGE_SERVER_HOST, httpsHost());
        preferences.putString(RestClientConfiguration.GEOCODE_SERVER_HOST, httpsHost());
    }

    @Override
    protected void after() {
        server.stop();
        FileUtils.deleteQuietly(dataDir);
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public String httpHost() {
        return "localhost:" + server.getHttpPort();
    }

    public String httpsHost() {
        return "localhost:" + server.getHttpsPort();
    }
}
