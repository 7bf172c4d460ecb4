// Sustituto del host de Sisinf, que no se puede tener; no es un interprete de Sisinf.
// Escucha en 127.0.0.1:1077, un hilo por conexion, y habla el protocolo como lo esperan
// pd.Proceso y pd.Temporal. Corre el programa <carpeta>/<programa>.txt que nombra el
// renglon de carga (carpeta: el argumento, o stubs/programas), un paso por renglon:
//   HTML texto                      un renglon de pagina; los renglones seguidos hacen una pagina
//   CAMPO ren nombre                nombra el campo de la forma en el renglon ren
//   LEE ren valor                   lee el campo del renglon ren al valor
//   COOKIE nombre valor segundos    escribe una cookie (segundos 1: hasta cerrar el navegador)
//   COOKIES                         lee las cookies del navegador al valor COOKIES (nombre=valor ...)
//   CGI                             lee las variables CGI, cada una al valor de su nombre
//   FIN                             termina (tambien al acabarse el archivo)
// {valor} en un renglon pone un valor leido. Los textos van por la red en Windows-1252, como los del host;
// los archivos de pasos son UTF-8. Se saltan renglones vacios y con #.
// Un programa que no existe da un error fatal (codigo 6) y el fin.
// Uso, desde la raiz del proyecto: java stubs/HostSisinf.java [carpeta]

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostSisinf implements Runnable
{
	static final Charset CodigoHost = Charset.forName("windows-1252");
	static Path Carpeta;
	private Socket Con;
	private InputStream Ent;
	private OutputStream Sal;
	private int Llave;
	private int NumT;             // temporal HTML abierto, 0 si no hay
	private boolean Iniciada;     // ya se escribio Inicio-HTML
	private Map<String,String> Valores = new HashMap<String,String>();

	public static void main(String[] args) throws IOException
	{
		Carpeta = Path.of(args.length > 0 ? args[0] : "stubs/programas");
		ServerSocket SS = new ServerSocket(1077, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Host de Sisinf en 127.0.0.1:1077, programas en " + Carpeta.toAbsolutePath());
		while (true)
			new Thread(new HostSisinf(SS.accept())).start();
	}

	HostSisinf(Socket Con)
	{
		this.Con = Con;
	}

	public void run()
	{
		try (Socket S = Con) {
			S.setTcpNoDelay(true);
			Ent = S.getInputStream();
			Sal = S.getOutputStream();
			byte[] Reg = Leer(Leer(1)[0] - 1);         // 4, llave, "/P=programa,X"
			Llave = Reg[1];
			String Parm = new String(Reg, 2, Reg.length - 2, CodigoHost);
			String Prog = Parm.substring(3, Parm.lastIndexOf(','));
			List<String> Pasos;
			try {
				Pasos = Files.readAllLines(Carpeta.resolve(Prog + ".txt"));
			}
			catch (IOException e) {
				Plano(6);
				Texto("PROGRAMA NO EXISTE");
				Texto(Prog);
				Leer(2);                            // 1, 0
				Plano(4, 0);
				return;
			}
			for (String P : Pasos)
				if (!P.isBlank() && !P.startsWith("#") && !Paso(P.trim()))
					return;
			Paso("FIN");
		}
		catch (IOException e) {
		}
	}

	// Un paso del programa; false al terminar
	private boolean Paso(String Linea) throws IOException
	{
		String[] P = Linea.split("\\s+");
		if (P[0].equals("HTML")) {
			if (NumT == 0)
				NumT = Abrir(2, "HTML");
			Linea(NumT, Poner(Linea.substring(4).trim()));
			return true;
		}
		if (NumT != 0) {
			Cerrar(NumT);
			NumT = 0;
			Iniciada = false;
		}
		int T;
		byte[] R;
		switch (P[0]) {
		case "CAMPO":
			Escribir(Integer.parseInt(P[1]), P[2]);
			break;
		case "LEE":
			Plano(3, Integer.parseInt(P[1]), 0, 80, 0, 0);
			R = Respuesta();
			for (int i = 0; i < R.length; i++)
				R[i] = X(R[i]);
			Valores.put(P[2], new String(R, CodigoHost));
			break;
		case "COOKIE":
			T = Abrir(2, "COOKIE");
			Linea(T, String.format("%-40s%-40s%08d", Poner(P[1]), Poner(P[2]), Integer.parseInt(P[3])));
			Cerrar(T);
			break;
		case "COOKIES":
			T = Abrir(1, "COOKIE");
			StringBuilder SB = new StringBuilder();
			while ((R = LeerLinea(T)) != null)
				SB.append(new String(R, 0, 40, CodigoHost).trim() + "=" + new String(R, 40, 40, CodigoHost).trim() + " ");
			Valores.put("COOKIES", SB.toString().trim());
			Cerrar(T);
			break;
		case "CGI":
			T = Abrir(1, "CGI");
			while ((R = LeerLinea(T)) != null)
				Valores.put(new String(R, 0, 20, CodigoHost).trim(), new String(R, 20, 60, CodigoHost).trim());
			Cerrar(T);
			break;
		case "FIN":
			Plano(4, 0);
			return false;
		}
		return true;
	}

	// Pone en el renglon los {valor} leidos
	private String Poner(String S)
	{
		return Pattern.compile("\\{(\\w+)\\}").matcher(S)
			.replaceAll(M -> Matcher.quoteReplacement(Valores.getOrDefault(M.group(1), "")));
	}

	// Codigo 1: escribe texto en un renglon
	private void Escribir(int Ren, String S) throws IOException
	{
		byte[] B = S.getBytes(CodigoHost);
		Plano(1, Ren, 0, B.length, 0);
		Cifrado(B);
	}

	// Codigo 60: abre un temporal (antes escribe Inicio-HTML); da su numero
	private int Abrir(int Modo, String Dir) throws IOException
	{
		if (!Iniciada)
			Escribir(1, "Inicio-HTML");
		Iniciada = true;
		Plano(60, Modo, 0);
		Texto(Dir);
		Plano(0);
		byte[] R = Respuesta();
		return R.length == 2 ? R[1] : 0;
	}

	// Codigo 61
	private void Cerrar(int T) throws IOException
	{
		Plano(61, T);
		Respuesta();
	}

	// Codigo 62: escribe un renglon al temporal
	private void Linea(int T, String S) throws IOException
	{
		byte[] B = S.getBytes(CodigoHost);
		Plano(62, T, B.length / 100, B.length % 100);
		Cifrado(B);
		Respuesta();
	}

	// Codigo 63: lee un renglon de 80 del temporal; null al terminar
	private byte[] LeerLinea(int T) throws IOException
	{
		Plano(63, T, 0, 81);
		byte[] L = Leer(2);
		byte[] R = Leer(L[0] * 100 + L[1] - 2);
		if (R.length != 84)
			return null;
		for (int i = 4; i < 84; i++)
			R[i] = X(R[i]);
		return Arrays.copyOfRange(R, 4, 84);
	}

	// Respuesta [n, n-1 bytes]; salta los 0 que manda Proceso mientras espera
	private byte[] Respuesta() throws IOException
	{
		int N;
		while ((N = Leer(1)[0]) == 0)
			;
		return Leer(N - 1);
	}

	private byte[] Leer(int N) throws IOException
	{
		byte[] B = Ent.readNBytes(N);
		if (B.length < N)
			throw new EOFException();
		return B;
	}

	private void Plano(int... V) throws IOException
	{
		for (int B : V)
			Sal.write(B);
	}

	private void Texto(String S) throws IOException
	{
		byte[] B = S.getBytes(CodigoHost);
		Plano(B.length);
		Cifrado(B);
	}

	private void Cifrado(byte[] B) throws IOException
	{
		byte[] C = new byte[B.length];
		for (int i = 0; i < B.length; i++)
			C[i] = X(B[i]);
		Sal.write(C);
	}

	// Revuelve o aclara un byte; la llave avanza igual en los dos sentidos
	private byte X(byte B)
	{
		Llave += Llave;
		if (Llave > 107)
			Llave -= 107;
		return B >= 0 ? (byte) (B ^ Llave) : B;
	}
}
