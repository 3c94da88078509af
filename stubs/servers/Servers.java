// Starts the stand-in servers on 127.0.0.1 and prints the system properties that point the app at them.
package servers;

public class Servers {

	/** Optional argument: the partner server's port (default 8444). */
	public static void main(String[] args) throws Exception {
		PartnerServer partner = PartnerServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8444);
		System.out.println("innova.server=" + partner.url());
		System.out.println("javax.net.ssl.trustStore=" + Tls.trustStore().getAbsolutePath());
		System.out.println("javax.net.ssl.trustStorePassword=changeit");
	}
}
