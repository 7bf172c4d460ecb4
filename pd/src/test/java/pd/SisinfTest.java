package pd;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// El servlet en un Jetty con src/main/webapp, contra el sustituto del host de Sisinf
// (stubs/HostSisinf.java) y su programa stubs/programas/saludo.txt
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SisinfTest {
	static Process Host;
	Server Servidor;
	String Liga;
	/**
	 * A null store gives the default in-memory store. JUnit makes a new instance per test by
	 * default, so cookies do not carry from one test to the next.
	 */
	CookieManager Galletas = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * Forced to HTTP/1.1 so the client does not try its default HTTP/2 upgrade over plain http.
	 */
	HttpClient Cliente = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(Galletas).build();

	@BeforeAll
	static void IniciaHost() throws Exception {
		// Runs the same java launcher on the source file, from the parent folder, because the path
		// is relative to the project root. The host's output goes to the test log.
		Host = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/HostSisinf.java")
			.directory(new File("..")).inheritIO().start();
		// Waits until port 1077 accepts a connection. The isAlive check fails at once if the host
		// exited (compile error, port in use) instead of looping forever.
		while (true) {
			assertTrue(Host.isAlive());
			try (Socket S = new Socket("127.0.0.1", 1077)) {
				return;
			}
			catch (IOException e) {
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void ParaHost() {
		// HostCaido may already have stopped it; destroying an ended process does nothing.
		Host.destroy();
	}

	@AfterEach
	void Para() throws Exception {
		// Each test starts its own Server, so each must be stopped to free it.
		Servidor.stop();
	}

	// Un contexto nuevo del servlet; da la primera pagina del programa
	String Inicia() throws Exception {
		return Inicia(new WebAppContext("src/main/webapp", "/"), "");
	}

	// El servlet solo con los parametros dados (nombre, valor ...), sin web.xml
	String IniciaCon(String Consulta, String... Parametros) throws Exception {
		// SESSIONS gives the servlet HTTP sessions; without a session handler Jetty cannot create
		// them.
		ServletContextHandler C = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder H = C.addServlet(Sisinf.class, "/sisinf");
		// Parameters come in name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < Parametros.length; i += 2)
			H.setInitParameter(Parametros[i], Parametros[i + 1]);
		return Inicia(C, Consulta);
	}

	String Inicia(Handler Contexto, String Consulta) throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start.
		Servidor = new Server(new InetSocketAddress("127.0.0.1", 0));
		Servidor.setHandler(Contexto);
		Servidor.start();
		// Consulta is appended to this, so it must be empty or start with "?".
		Liga = "http://127.0.0.1:" + ((ServerConnector) Servidor.getConnectors()[0]).getLocalPort() + "/sisinf";
		return Pide(Liga + Consulta, null);
	}

	String Pide(String Url, String Forma) throws Exception {
		HttpRequest.Builder B = HttpRequest.newBuilder(URI.create(Url));
		if (Forma != null)
			B.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(Forma));
		return Cliente.send(B.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	// Una sesion nueva desde otra direccion local
	String PideDesde(String Desde, String Consulta) throws Exception {
		// Binding the local end to Desde makes the server see another client address. With no
		// cookie, the server starts a new session. HTTP/1.0 makes the server close after the
		// reply, so readAllBytes ends. The result includes the headers.
		try (Socket S = new Socket(InetAddress.getByName("127.0.0.1"), URI.create(Liga).getPort(), InetAddress.getByName(Desde), 0)) {
			S.getOutputStream().write(("GET /sisinf?" + Consulta + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(S.getInputStream().readAllBytes());
		}
	}

	// Manda el nombre con la forma de la pagina; da la pagina que sigue
	String Saludo(String Pagina, String Nombre) throws Exception {
		Matcher M = Pattern.compile("ACTION=\"([^\"]+)\"").matcher(Pagina);
		assertTrue(M.find(), Pagina);
		// Nombre must already be form-urlencoded.
		return Pide(M.group(1), "nombre=" + Nombre);
	}

	@Test
	void PaginaFormaYCGI() throws Exception {
		String P = Inicia();
		assertTrue(P.contains("ACTION=\"" + Liga) && !P.contains("&Sisinf"), P);
		assertTrue(P.contains("Liga segura: https://127.0.0.1:") && P.contains("Servidor: 127.0.0.1<"), P);
		// Como lo manda un navegador desde la pagina, que Jetty da en UTF-8
		P = Saludo(P, "Jos%C3%A9+D%C3%ADaz");
		assertTrue(P.contains("Hola, José Díaz.") && P.contains("Metodo: POST, desde: 127.0.0.1"), P);
	}

	@Test
	void CookiesYFin() throws Exception {
		Saludo(Inicia(), "Ana");
		assertTrue(Galletas.getCookieStore().getCookies().stream()
			.anyMatch(C -> C.getName().equals("saludo") && C.getValue().equals("hola")));
		// El fin cerro la sesion: la siguiente peticion inicia el programa de nuevo
		String P = Saludo(Pide(Liga, null), "Luis");
		assertTrue(P.contains("Hola, Luis.") && P.contains(" saludo=hola"), P);
	}

	@Test
	void ProgramaDesconocido() throws Exception {
		String P = IniciaCon("", "IP", "127.0.0.1", "Programa", "nohay");
		assertTrue(P.contains("Error en Programa de Sisinf") && P.contains("programa no existe nohay"), P);
	}

	// Otro cliente: &Sisinf-SER es el suyo, no el de la primera sesion, y su ?Programa= no cambia el programa
	@Test
	void CadaSesionConSuServidor() throws Exception {
		Inicia();
		String P = PideDesde("127.0.0.2", "Programa=nohay");
		assertTrue(P.contains("Servidor: 127.0.0.2<"), P);
	}

	// Sin IP en la configuracion no se toma la del cliente; una URL https da su liga segura tal cual
	@Test
	void HostYLigaDeLaConfiguracion() throws Exception {
		String P = IniciaCon("?Programa=saludo&IP=127.0.0.1");
		assertTrue(P.contains("No se definio la IP"), P);
		// Stopped here because Servidor is overwritten next, and Para stops only the last one.
		Servidor.stop();
		P = IniciaCon("", "IP", "127.0.0.1", "Programa", "saludo", "URL", "https://ejemplo/sisinf");
		assertTrue(P.contains("Liga segura: https://ejemplo/sisinf<"), P);
	}

	// Un host que cierra a media escritura da la pagina de error, no una espera sin fin
	@Test
	void HostQueCortaDaError() throws Exception {
		try (ServerSocket Corta = new ServerSocket(1077, 1, InetAddress.getByName("127.0.0.2"))) {
			new Thread(() -> {
				try (Socket S = Corta.accept()) {
					S.getInputStream().read(new byte[100]);
					S.getOutputStream().write(new byte[] { 1, 3, 0, 20, 0, 65, 66 });
				}
				catch (IOException e) {
				}
			}).start();
			// Runs in another thread and is cut off after 20 seconds, so a hang fails the test
			// instead of blocking it.
			String P = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> IniciaCon("", "IP", "127.0.0.2", "Programa", "saludo"));
			assertTrue(P.contains("Error en Programa de Sisinf") && P.contains("No se puede comunicar con HOST"), P);
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void HostCaido() throws Exception {
		Host.destroy();
		// Waits for the exit so port 1077 is closed before the servlet tries it.
		Host.waitFor();
		String P = Inicia();
		assertTrue(P.contains("Error en Servlet") && P.contains("No se puede iniciar comunicacion"), P);
	}
}
