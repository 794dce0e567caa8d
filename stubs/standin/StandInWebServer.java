package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web servers the app talks to, for runs and tests on this machine, on loopback
 * only. It plays a user-defined OpenFitApi upload site (POST /fitnessActivities.json parses and
 * stores the activity and answers with its URI, or 400 for a body that is not JSON), the custom
 * live-tracking server (GET /user with Basic auth answers the user's id; POST /write?db=... stores
 * the line-protocol points) and a file server
 * for map and theme downloads (GET /files/NAME serves what was given to serveFile). The app's
 * own settings (an OpenFitApi site's base URL, the live-tracking host) point it here. Over HTTPS
 * it shows a self-signed certificate for 127.0.0.1 made for the run (getCertificate(), for the
 * client side to trust).
 */
public class StandInWebServer {
	private static final String KEYSTORE_PASSWORD = "standin";
	private final HttpServer mServer;
	private final String mAuth;
	private Certificate mCertificate;
	public final List<String> mActivities = new ArrayList<>();
	public final List<String> mPoints = new ArrayList<>();
	private final Map<String, byte[]> mFiles = new HashMap<>();

	public StandInWebServer(String user, String password) throws IOException {
		this(user, password, false);
	}

	public StandInWebServer(String user, String password, boolean https) throws IOException {
		mAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		if (https) {
			HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(makeCertificate()));
			mServer = server;
		} else {
			mServer = HttpServer.create(address, 0);
		}
		mServer.createContext("/fitnessActivities.json", ex -> {
			if (authorised(ex)) {
				String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
				try {
					new JSONObject(body);
				} catch (JSONException e) {
					answer(ex, 400, "{\"error\":\"invalid JSON\"}");
					return;
				}
				synchronized (mActivities) {
					mActivities.add(body);
					answer(ex, 201, "{\"uris\":[\"/fitnessActivities/" + mActivities.size() + ".json\"]}");
				}
			}
		});
		mServer.createContext("/user", ex -> {
			if (authorised(ex)) {
				answer(ex, 200, "{\"user\":{\"id\":1}}");
			}
		});
		mServer.createContext("/write", ex -> {
			if (authorised(ex)) {
				synchronized (mPoints) {
					for (String line : new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).split("\n")) {
						if (!line.isEmpty()) {
							mPoints.add(line);
						}
					}
				}
				answer(ex, 204, null);
			}
		});
		mServer.createContext("/files/", ex -> {
			byte[] file = mFiles.get(ex.getRequestURI().getPath().substring("/files/".length()));
			if (file == null) {
				answer(ex, 404, "not found");
			} else {
				ex.sendResponseHeaders(200, file.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(file);
				}
			}
		});
		mServer.start();
	}

	/** The server's address, such as http://127.0.0.1:40123 or https://127.0.0.1:40123 */
	public String getBaseUrl() {
		return (mCertificate == null ? "http://" : "https://") + mServer.getAddress().getAddress().getHostAddress() + ":"
				+ mServer.getAddress().getPort();
	}

	public Certificate getCertificate() {
		return mCertificate;
	}

	public void serveFile(String name, byte[] content) {
		mFiles.put(name, content);
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Runs the JDK's keytool for a new key and certificate in a temp store. Its names are 127.0.0.1
	 * and localhost (HttpClient checks the name 127.0.0.1 resolves back to).
	 */
	private SSLContext makeCertificate() throws IOException {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
					"-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
			String out = new String(read(keytool.getInputStream()), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool: " + out);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, KEYSTORE_PASSWORD.toCharArray());
			}
			mCertificate = keys.getCertificate("standin");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			store.delete();
		}
	}

	private boolean authorised(HttpExchange ex) throws IOException {
		if (mAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			return true;
		}
		answer(ex, 401, "{\"error\":\"unauthorized\"}");
		return false;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
