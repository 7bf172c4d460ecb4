import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import javax.print.PrintServiceLookup;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Desplegar, Lista, Guardar e Imprimir sobre un listado de tres paginas (opciones 16 y 32)
class DesplegarTest {
	static Listado LS;
	static Desplegar D;

	@BeforeAll
	static void Abre(@TempDir File dir) throws Exception {
		Listados l = new Listados(48);
		// Font 1 attributes; fuenteNegritaCursiva depends on this value.
		l.atr = 5;
		// Una raya roja de 100 en (72,10); bajo PAGINA UNO, un subrayado con blancos que excede su ancho maximo de 6 letras;
		// en la fuente 1 (negrita cursiva) un texto y el mismo pidiendo negrita y cursiva
		l.Pagina(true).Codigos(3, 0, 20, 12).Num(7200, 3).Num(1000, 3).Num(10000, 3).Linea(72).Texto(72, 0, "PAGINA UNO").Linea(12)
			.Codigos(10, 6, 4, 2).Texto(72, 0, "UN  SUBRAYADO").Linea(14)
			.Codigos(3, 1).Texto(72, 0, "NEGRITA").Codigos(4, 5).Texto(300, 0, "NEGRITA").Linea(14).Codigos(2);
		l.Pagina(true).Codigos(3, 0).Linea(72).Texto(540, 1, "DERECHA").Linea(12).Codigos(2);
		// Un dibujo de 200 x 100 con un cuadro rojo de 80 en (10,10), puesto en (300,200)
		int ima = l.Imagen(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 2, 0, 1, 0, 15, 23, 0, 10, 0, 10, 0, 80, 0, 80, 17, 0, 12, 0, 0 });
		l.Pagina(true).Codigos(3, 0).Linea(72).Texto(72, 0, "Año ñandú").Linea(12);
		// Positions are in hundredths of a point: 30000 and 20000 put the image at (300,200).
		l.Codigos(9).Num(ima, 2).Num(200, 2).Num(100, 2).Num(30000, 3).Num(20000, 3).Codigos(0, 2);
		Ventanas.Arranca(l.Escribe(new File(dir, "d.slc")).getPath());
		LS = Ventanas.Listado();
		Ventanas.Clic(LS.BDesp);
		D = Ventanas.Ventana(Desplegar.class, x -> x.getTitle().contains("Página"));
	}

	// Va a la pagina n con Regreso y Avance de Página
	static void Pagina(int n) throws Exception {
		// Two steps back reach page 1 from any of the three pages, then n-1 steps forward reach
		// page n.
		for (int i = -2; i < n - 1; i++)
			Ventanas.Menu(D, "Páginas", i < 0 ? "Regreso de Página" : "Avance de Página");
		assertEquals("SISINF -- Desplegar archivo -- Página " + n + " de 3", D.getTitle());
	}

	/**
	 * Masks off alpha, so only the colour is compared.
	 */
	static final IntPredicate ROJO = c -> (c & 0xffffff) == 0xff0000;

	// Pixeles de b que cumplen p entre (x0,y0) y (x1,y1), puntos del papel a f pixeles por punto
	static int Pixeles(BufferedImage b, double f, int x0, int y0, int x1, int y1, IntPredicate p) {
		int n = 0;
		// Bounds are scaled to pixels; the upper ones compare unrounded, so a partial last pixel
		// is included.
		for (int x = (int) (x0 * f); x < x1 * f; x++)
			for (int y = (int) (y0 * f); y < y1 * f; y++)
				if (p.test(b.getRGB(x, y))) n++;
		return n;
	}

	// Lo que Edicion pinta en el desplegado d
	static BufferedImage Pinta(Desplegar d) throws Exception {
		Edicion e = Ventanas.Partes(d.getContentPane(), Edicion.class).get(0);
		BufferedImage b = new BufferedImage(e.getWidth(), e.getHeight(), BufferedImage.TYPE_INT_RGB);
		Ventanas.EnEDT(() -> e.paintComponent(b.createGraphics()));
		return b;
	}

	// Pixeles de la pagina desplegada (Edicion la pone en 5,5) que cumplen p
	static int Desplegado(int x0, int y0, int x1, int y1, IntPredicate p) throws Exception {
		BufferedImage b = Pinta(D);
		// The page offset of 5,5 is added in points, before scaling.
		return Pixeles(b, (b.getWidth() - 18) / 622.0, 5 + x0, 5 + y0, 5 + x1, 5 + y1, p);
	}

	// Pixeles oscuros entre x0 y x1 en la linea de texto
	static int Tinta(int x0, int x1) throws Exception {
		// Rows 70..84 cover the first text line, drawn after the 72-point advance.
		return Desplegado(x0, 70, x1, 84, c -> (c & 0xff) < 128);
	}

	@Test
	void despliegaYPasaDePagina() throws Exception {
		Pagina(1);
		assertTrue(Tinta(72, 132) > 0);
		assertEquals(0, Tinta(450, 600));
		Ventanas.Menu(D, "Páginas", "Avance de Página");
		assertEquals("SISINF -- Desplegar archivo -- Página 2 de 3", D.getTitle());
		assertEquals(0, Tinta(72, 132));
		assertTrue(Tinta(498, 540) > 0);
		assertEquals(0, Tinta(545, 600));
	}

	// El texto recortado a su ancho maximo conserva su subrayado (bajo los blancos)
	@Test
	void recortadoConservaAtributos() throws Exception {
		Pagina(1);
		// x 86..94 falls on the two blanks after UN, so dark pixels there can only be underline.
		assertTrue(Desplegado(86, 84, 94, 98, c -> (c & 0xff) < 200) > 0);
	}

	// La fuente negrita cursiva se ve como el texto que la pide con el atributo
	@Test
	void fuenteNegritaCursiva() throws Exception {
		Pagina(1);
		IntPredicate p = c -> (c & 0xff) < 128;
		int a = Desplegado(70, 97, 200, 112, p), b = Desplegado(298, 97, 428, 112, p);
		// The two renderings may differ by up to 10% in dark pixels.
		assertEquals(a, b, a * 0.1);
	}

	// Elige en Lista la opcion, con sus rangos (de la, a la) si es Lista, y la cierra
	static void Lista(String opcion, String... rangos) throws Exception {
		Ventanas.Menu(D, "Lista", "Editar lista");
		Lista l = Ventanas.Ventana(Lista.class, x -> true);
		Ventanas.Clic(l, opcion);
		List<JTextField> tx = Ventanas.Partes(l, JTextField.class);
		// All 16 fields are rewritten, so ranges from an earlier call do not carry over.
		Ventanas.EnEDT(() -> { for (int i = 0; i < 16; i++) tx.get(i).setText(i < rangos.length ? rangos[i] : ""); });
		Ventanas.Cierra(l);
	}

	static void Listadas(boolean... p) {
		assertArrayEquals(p, LS.SeImp);
	}

	@Test
	void listaEligeLasPaginas() throws Exception {
		Pagina(2);
		Lista("Actual");
		Listadas(false, true, false);
		Lista("Ninguna");
		Listadas(false, false, false);
		Ventanas.Menu(D, "Lista", "Agregar página");
		Listadas(false, true, false);
		Lista("Todas");
		Listadas(true, true, true);
		Ventanas.Menu(D, "Lista", "Quitar página");
		Listadas(true, false, true);
		// Pairs are read as from-to: 1..2 lists pages 1 and 2, while 3..2 lists nothing.
		Lista("Lista", "1", "2", "3", "2");
		Listadas(true, true, false);
		// Espacios de mas y un rango que no es numero
		Lista("Lista", " 2", "3 ", "x", "1");
		Listadas(false, true, true);
	}

	// La hoja pag como la pide el sistema de impresion; null si no la hay
	static int[] Hoja(Impresion im, int pag) throws Exception {
		// 612 x 792 points is the default PageFormat paper.
		BufferedImage b = Hoja(im, pag, new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB));
		return b == null ? null : b.getRGB(0, 0, 612, 792, null, 0, 612);
	}

	static BufferedImage Hoja(Impresion im, int pag, BufferedImage b) throws Exception {
		Graphics2D g = b.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		// NO_SUCH_PAGE past the last listed page gives null.
		return im.print(g, new PageFormat(), pag) == Printable.NO_SUCH_PAGE ? null : b;
	}

	static Impresion Impresion(boolean[] sel) {
		return new Impresion(LS.BufImp, LS.InfF, LS.ApPag, sel, LS.TotPag, LS.VIma, LS.TotIma, LS.InfImp, LS.TColor);
	}

	// Guardar todas como ASCII (con sus letras de Windows-1252) e Imprimir toman solo las paginas de la lista
	@Test
	void guardaEImprimeLasListadas(@TempDir File dir) throws Exception {
		Lista("Lista", "2", "3");
		File f = new File(dir, "todas.txt");
		Ventanas.Menu(D, "Guardar", "Todas las páginas como ASCII");
		Ventanas.Elige(f);
		String n = "\r\n", hoja = n + n + n;
		// Page 1 is not listed and is skipped. Each page ends with three CRLF. Columns are 6
		// points wide: 12 spaces reach x=72, and right-aligned DERECHA ends at 540, column 90.
		assertEquals(" " + n + " ".repeat(83) + "DERECHA" + n + hoja + hoja + " " + n + " ".repeat(12) + "Año ñandú" + n + hoja,
				Files.readString(f.toPath(), Listados.CodigoHost));
		Impresion lis = Impresion(LS.SeImp), todas = Impresion(new boolean[] { true, true, true });
		assertFalse(Arrays.equals(Hoja(todas, 0), Hoja(todas, 1)));
		// With only pages 2 and 3 listed, sheet 0 is page 2.
		assertArrayEquals(Hoja(todas, 1), Hoja(lis, 0));
		assertArrayEquals(Hoja(todas, 2), Hoja(lis, 1));
		assertNull(Hoja(lis, 2));
	}

	// En grises (opcion 4) la raya roja sale gris; sin impresora, Imprimir da error
	@Test
	void imprimeEnGrisesYSinImpresora() throws Exception {
		byte[] gris = LS.BufImp.clone();
		// Sets option 4 (greys) in the options byte of BufImp.
		gris[30] |= 4;
		BufferedImage h = Hoja(new Impresion(gris, LS.InfF, LS.ApPag, new boolean[] { true, true, true }, 3, LS.VIma, LS.TotIma, LS.InfImp, LS.TColor), 0,
				new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB));
		// The red line at (72,10) is sampled inside its 100-point length, shifted by the 72-point
		// printable origin.
		assertTrue(Pixeles(h, 1, 72 + 80, 72 + 8, 72 + 160, 72 + 12, c -> (c & 0xffffff) == 0x555555) > 0);
		// Runs only without a default printer; 7 is what Imprimir returns then.
		assumeTrue(PrintServiceLookup.lookupDefaultPrintService() == null);
		assertEquals(7, Impresion(LS.SeImp).Imprimir());
	}

	@Test
	void despliegaEImprimeLaImagen() throws Exception {
		Pagina(3);
		// The red square covers 310..390 on the page; an inset of 2 points on each side must be at
		// least 90% red.
		assertTrue(Desplegado(312, 212, 388, 288, ROJO) > 0.9 * Desplegado(312, 212, 388, 288, c -> true));
		assertEquals(0, Desplegado(280, 180, 308, 208, ROJO));
		// PageFormat pone el area imprimible en (72,72)
		BufferedImage h = Hoja(Impresion(new boolean[] { true, true, true }), 2, new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB));
		// At one pixel per point the square prints as exactly 80 x 80 red pixels.
		assertEquals(80 * 80, Pixeles(h, 1, 72 + 300, 72 + 200, 72 + 500, 72 + 300, ROJO));
	}
}
