// Starts the stand-in servers on this machine and prints the system properties that point the app at them.
package servers;

/**
 * Usage: servers.Servers [accountPort [partnerPort]] (the README starts it through Maven). The
 * servers run until the process is stopped.
 */
public class Servers {

	public static void main(String[] args) throws Exception {
		System.out.println("account.server=https://127.0.0.1:" + AccountServer.start(port(args, 0, 8443)).getAddress().getPort() + "/");
		System.out.println("innova.server=" + PartnerServer.start(port(args, 1, 8444)).url());
		System.out.println("javax.net.ssl.trustStore=" + Tls.trustStore().getAbsolutePath());
		System.out.println("javax.net.ssl.trustStorePassword=" + new String(Tls.PASSWORD));
	}

	/** The port given as argument i, else the default. */
	static int port(String[] args, int i, int port) {
		return args.length > i ? Integer.parseInt(args[i]) : port;
	}
}
