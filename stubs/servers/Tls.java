// Stand-in servers' TLS: a self-signed certificate for 127.0.0.1 made with the JDK's keytool, and a trust store holding it.
package servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Tls {

	static final char[] PASSWORD = "changeit".toCharArray();

	/** The folder of the key store and the trust store: the system property servers.dir, or target/servers. */
	static File dir() {
		return new File(System.getProperty("servers.dir", "target/servers"));
	}

	/** The trust store the app is given through javax.net.ssl.trustStore. */
	public static synchronized File trustStore() throws Exception {
		File dir = dir(), keys = new File(dir, "server.p12"), trust = new File(dir, "truststore.p12");
		if (!trust.exists()) {
			dir.mkdirs();
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", keys.getPath(), "-storepass", new String(PASSWORD));
			File cert = new File(dir, "server.cer");
			run(keytool, "-exportcert", "-alias", "localhost", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD),
					"-file", cert.getPath());
			run(keytool, "-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(), "-storetype", "PKCS12",
					"-keystore", trust.getPath(), "-storepass", new String(PASSWORD));
		}
		return trust;
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", command) + ": " + out);
	}

	/** An HTTPS server on 127.0.0.1 (port 0 picks a free one), not yet started. */
	public static HttpsServer server(int port) throws Exception {
		trustStore();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(dir(), "server.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}
}
