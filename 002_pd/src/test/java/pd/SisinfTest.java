package pd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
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
	CookieManager Galletas = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	HttpClient Cliente = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(Galletas).build();

	@BeforeAll
	static void IniciaHost() throws Exception {
		Host = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/HostSisinf.java")
			.directory(new File("..")).inheritIO().start();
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
		Host.destroy();
	}

	@AfterEach
	void Para() throws Exception {
		Servidor.stop();
	}

	// Un contexto nuevo del servlet; da la primera pagina del programa
	String Inicia(String Programa) throws Exception {
		Servidor = new Server(new InetSocketAddress("127.0.0.1", 0));
		Servidor.setHandler(new WebAppContext("src/main/webapp", "/"));
		Servidor.start();
		Liga = "http://127.0.0.1:" + ((ServerConnector) Servidor.getConnectors()[0]).getLocalPort() + "/sisinf";
		return Pide(Liga + "?Programa=" + Programa, null);
	}

	String Pide(String Url, String Forma) throws Exception {
		HttpRequest.Builder B = HttpRequest.newBuilder(URI.create(Url));
		if (Forma != null)
			B.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(Forma));
		return Cliente.send(B.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	// Manda el nombre con la forma de la pagina; da la pagina que sigue
	String Saludo(String Pagina, String Nombre) throws Exception {
		Matcher M = Pattern.compile("ACTION=\"([^\"]+)\"").matcher(Pagina);
		assertTrue(M.find(), Pagina);
		return Pide(M.group(1), "nombre=" + Nombre);
	}

	@Test
	void PaginaFormaYCGI() throws Exception {
		String P = Inicia("saludo");
		assertTrue(P.contains("ACTION=\"" + Liga) && !P.contains("&Sisinf"), P);
		// Como lo manda un navegador desde la pagina, que Jetty da en UTF-8
		P = Saludo(P, "Jos%C3%A9+D%C3%ADaz");
		assertTrue(P.contains("Hola, José Díaz.") && P.contains("Metodo: POST, desde: 127.0.0.1"), P);
	}

	@Test
	void CookiesYFin() throws Exception {
		Saludo(Inicia("saludo"), "Ana");
		assertTrue(Galletas.getCookieStore().getCookies().stream()
			.anyMatch(C -> C.getName().equals("saludo") && C.getValue().equals("hola")));
		// El fin cerro la sesion: la siguiente peticion inicia el programa de nuevo
		String P = Saludo(Pide(Liga, null), "Luis");
		assertTrue(P.contains("Hola, Luis.") && P.contains(" saludo=hola"), P);
	}

	@Test
	void ProgramaDesconocido() throws Exception {
		String P = Inicia("nohay");
		assertTrue(P.contains("Error en Programa de Sisinf") && P.contains("programa no existe nohay"), P);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void HostCaido() throws Exception {
		Host.destroy();
		Host.waitFor();
		String P = Inicia("saludo");
		assertTrue(P.contains("Error en Servlet") && P.contains("No se puede iniciar comunicacion"), P);
	}
}
