import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

// Escribe listados .slc para las pruebas, como los escribe el host de Sisinf
class Listados {
	private ByteArrayOutputStream cod = new ByteArrayOutputStream();
	private List<Integer> inicio = new ArrayList<Integer>();
	private List<Boolean> sel = new ArrayList<Boolean>();
	private List<byte[]> imas = new ArrayList<byte[]>();
	private int opciones;
	int atr = 1;	// Atributos de la fuente 1

	Listados(int opciones) {
		this.opciones = opciones;
	}

	// Inicia una pagina (codigo 1), seleccionada o no para la lista
	Listados Pagina(boolean seleccionada) {
		// A page starts at its offset in the code stream; Bytes writes the offsets to the page
		// table.
		inicio.add(cod.size());
		sel.add(seleccionada);
		return Codigos(1);
	}

	Listados Codigos(int... b) {
		for (int v : b) cod.write(v);
		return this;
	}

	static final Charset CodigoHost = Charset.forName("windows-1252");

	// Texto en x (puntos), con su opcion de alineacion; una letra un byte, en Windows-1252
	Listados Texto(int x, int opt, String t) {
		Codigos(5);
		// x in hundredths of a point, in 3 base-100 digits, so at most 9999.99 points.
		Num(x * 100, 3);
		// The length takes one byte, so text stays under 256 letters.
		Codigos(opt, t.length());
		cod.writeBytes(t.getBytes(CodigoHost));
		return this;
	}

	// Fin de linea: avance de h puntos
	Listados Linea(int h) {
		Codigos(7);
		return Num(h * 100, 3);
	}

	Listados Num(int v, int dig) {
		Dig(cod, v, dig);
		return this;
	}

	// Agrega una imagen (bytes IMA) y da su numero
	int Imagen(byte[] ima) {
		imas.add(ima);
		return imas.size() - 1;
	}

	byte[] Bytes() {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		byte[] inf = cod.toByteArray();
		s.write(1);
		s.write(1);
		s.writeBytes("PRUEBA".getBytes());
		s.writeBytes(new byte[] { 0, 1, 0 });
		s.writeBytes("FORMA ".getBytes());
		// The options byte sits inside this fixed form record.
		s.writeBytes(new byte[] { 1, 1, 6, 12, 0, 7, 92, 0, 0, 36, 0, 0, 36, 0, (byte) opciones, 0, 0, 2 });
		// The counts of pages, images and code bytes come before the sections they describe.
		Dig(s, sel.size(), 2);
		Dig(s, imas.size(), 2);
		Dig(s, inf.length, 4);
		s.write(2);
		Font(s, 0, 1, 100, 0, 1200, 0);
		Font(s, 1, 4, 120, 1, 1000, atr);
		s.write(3);
		for (int i = 0; i < sel.size(); i++) {
			// Each page entry is its 4-digit start offset, then 1 if listed.
			Dig(s, inicio.get(i), 4);
			s.write(sel.get(i) ? 1 : 0);
		}
		s.write(4);
		// Offsets in the page table are relative to the start of this code block.
		s.writeBytes(inf);
		s.write(5);
		for (byte[] ima : imas) {
			s.write(6);
			Dig(s, ima.length, 4);
			s.writeBytes(ima);
		}
		s.write(7);
		for (String n : new String[] { "Monospaced", "Serif", "Serif", "SansSerif", "Serif" }) {
			s.write(n.length());
			s.writeBytes(n.getBytes());
		}
		s.write(8);
		return s.toByteArray();
	}

	File Escribe(File f) throws IOException {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(Bytes());
		}
		return f;
	}

	// v en dig digitos base 100
	static void Dig(ByteArrayOutputStream s, int v, int dig) {
		// Most significant digit first: 7200 in 3 digits writes 0, 72, 0. Digits beyond dig are
		// dropped.
		for (int i = dig - 1; i >= 0; i--) s.write((int) (v / Math.pow(100, i)) % 100);
	}

	private static void Font(ByteArrayOutputStream s, int slot, int cara, int tam, int prop, int esp, int atr) {
		// A fixed 51-byte font record; bytes not set stay zero.
		byte[] f = new byte[51];
		f[0] = (byte) slot;
		f[1] = (byte) cara;
		f[2] = (byte) (tam / 100);
		f[3] = (byte) (tam % 100);
		f[4] = (byte) prop;
		f[5] = (byte) (esp / 100);
		f[6] = (byte) (esp % 100);
		f[7] = (byte) atr;
		f[9] = 15;
		s.writeBytes(f);
	}
}
