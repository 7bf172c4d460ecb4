import java.io.ByteArrayOutputStream;

// Escribe bytes IMA para las pruebas: 10 de cabecera y los codigos que lee IMA.EjecutaIMA
class Imas {
	private ByteArrayOutputStream b = new ByteArrayOutputStream();

	Imas() {
		// The 10 header bytes stay zero.
		b.writeBytes(new byte[10]);
	}

	Imas C(int... v) {
		for (int x : v) b.write(x);
		return this;
	}

	Imas N(int v, int n) {
		Listados.Dig(b, v, n);
		return this;
	}

	Imas T(String s) {
		// The length goes in one byte and counts characters, so it matches the bytes written only
		// for short single-byte text.
		b.write(s.length());
		b.writeBytes(s.getBytes());
		return this;
	}

	byte[] Bytes() {
		return b.toByteArray();
	}

	// Grafica (1 pastel, 2 barras) de una serie: un dato por valor, con su color y las marcas 1, 2...
	static byte[] Grafica(int tipo, int[] v, int[] col) {
		Imas m = new Imas().C(10, tipo).T("Ventas").C(0, 0, 0).C(15).T("Serie").C(1, 0);
		for (int i = 0; i < v.length; i++)
			m.C(16, 0).N(v[i], 8).N(0, 4).T("D" + i).C(col[i], 0).N(i + 1, 2);
		return m.C(17).Bytes();
	}

	// Dibujo de w x h con fondo blanco
	static Imas Dibujo(int w, int h) {
		// The size goes in two base-100 digits each, so w and h stay below 10000.
		return new Imas().C(20).N(w, 2).N(h, 2).C(15);
	}

	// Rectangulo en x,y de w x h, borde negro, relleno de color c, con su marca
	Imas Rectangulo(int x, int y, int w, int h, int c, int marca) {
		return C(23).N(x, 2).N(y, 2).N(w, 2).N(h, 2).C(0, 0, c).N(marca, 2);
	}

	// Fotografia PNG
	static Imas Foto(byte[] png) {
		Imas m = new Imas().C(50, 2).N(png.length, 4);
		m.b.writeBytes(png);
		return m;
	}
}
