/*
 * Builds chart, drawing and photo bytes with Imas, paints them onto white in-memory images through
 * IMA.ImprimeIMA, and checks pixel colours, sizes and the MAR marks the painting records. Some
 * tests repaint the same IMA with other option values to check grey output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

// Imagenes de un listado dibujadas por IMA.ImprimeIMA, como las llaman Edicion e Impresion
class IMATest {
	/**
	 * Colours the bar test expects for bars drawn with colour codes 4 and 2.
	 */
	static final int ROJO = 0x800000, VERDE = 0x008000;

	static BufferedImage Imprime(IMA ima, int w, int h, int opciones) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		// The white fill lets the tests read any unpainted pixel as 0xffffff.
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		ima.ImprimeIMA(g, 0, 0, w, h, opciones, false, false, true);
		return bi;
	}

	static int Rgb(BufferedImage bi, int x, int y) {
		// Drops the alpha byte so pixels compare with 24-bit constants.
		return bi.getRGB(x, y) & 0xffffff;
	}

	static MAR Marca(IMA ima, int i) {
		return (MAR) ima.Marca.get(i);
	}

	// Pixeles de color c en la columna x
	static int Alto(BufferedImage bi, int x, int c) {
		// One column through a bar gives its height in pixels; the pie test sums every column to
		// get an area.
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++) if (Rgb(bi, x, y) == c) n++;
		return n;
	}

	@Test
	void barrasEnSusColoresYProporcion() {
		byte[] b = Imas.Grafica(2, new int[] { 30, 60 }, new int[] { 4, 2 });
		IMA ima = new IMA(b.length, b);
		BufferedImage bi = Imprime(ima, 300, 200, 0);
		assertEquals(2, ima.TotMar);
		MAR m1 = Marca(ima, 0), m2 = Marca(ima, 1);
		int h1 = Alto(bi, m1.px + m1.ww / 2, ROJO), h2 = Alto(bi, m2.px + m2.ww / 2, VERDE);
		assertTrue(h1 > 20, "barra de 30: " + h1);
		// Values 30 and 60 must give bar heights in the ratio 2, within 0.05.
		assertEquals(2.0, (double) h2 / h1, 0.05);
		assertTrue(m2.px > m1.px + m1.ww);
		// Otras opciones (gris): se vuelve a dibujar en grises
		bi = Imprime(ima, 300, 200, 4);
		assertEquals(0x444444, Rgb(bi, m1.px + m1.ww / 2, m1.py + m1.hh / 2));
	}

	@Test
	void pastelDeDosIgualesDaDosRebanadasIguales() {
		byte[] b = Imas.Grafica(1, new int[] { 50, 50 }, new int[] { 9, 12 });
		IMA ima = new IMA(b.length, b);
		BufferedImage bi = Imprime(ima, 300, 200, 0);
		int azul = 0, rojo = 0;
		for (int x = 0; x < 300; x++) {
			azul += Alto(bi, x, 0x0000ff);
			rojo += Alto(bi, x, 0xff0000);
		}
		// More than 5000 blue pixels rules out a near-empty pie; equal values 50 and 50 must then
		// give equal areas within 3 percent.
		assertTrue(azul > 5000);
		assertEquals(1.0, (double) rojo / azul, 0.03);
		assertEquals(2, ima.TotMar);
		int[] col = { 0x0000ff, 0xff0000 };
		for (int i = 0; i < 2; i++) {
			MAR m = Marca(ima, i), o = Marca(ima, 1 - i);
			int x = m.px + m.ww / 2, y = m.py + m.hh / 2;
			assertEquals(col[i], Rgb(bi, x, y));
			// Each mark's hit test holds only for its own slice's centre.
			assertTrue(m.MouseEnMarca(x, y));
			assertFalse(o.MouseEnMarca(x, y));
		}
	}

	@Test
	void dibujoConRectangulosYEjeHaciaArriba() {
		byte[] b = Imas.Dibujo(200, 100).Rectangulo(10, 10, 30, 20, 12, 1).C(27, 1).Rectangulo(100, 10, 30, 20, 9, 2).Bytes();
		// Built with a length only, with the bytes copied in through InfIMA.
		IMA ima = new IMA(b.length);
		System.arraycopy(b, 0, ima.InfIMA(), 0, b.length);
		BufferedImage bi = Imprime(ima, 200, 100, 0);
		assertEquals(0xff0000, Rgb(bi, 25, 20));
		assertEquals(0xffffff, Rgb(bi, 5, 5));
		// Con InvEje la y sube desde abajo: el rectangulo ocupa y 70..90
		assertEquals(0x0000ff, Rgb(bi, 115, 80));
		assertEquals(0xffffff, Rgb(bi, 115, 20));
		// y 10 and height 20 in a drawing 100 high give 100 - 10 - 20 = 70.
		assertEquals(70, Marca(ima, 1).py);
		// Blanco y negro: el relleno en gris
		bi = Imprime(ima, 200, 100, 8);
		assertEquals(0xcccccc, Rgb(bi, 25, 20));
		assertEquals(2, ima.TotMar);
	}

	@Test
	void fotoCortadaYGirada() throws Exception {
		// Red at x 0..10 and green at x 10..20, side by side along the top edge.
		BufferedImage png = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = png.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 10, 10);
		g.setColor(Color.green);
		g.fillRect(10, 0, 10, 10);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		ImageIO.write(png, "png", s);
		byte[] b = Imas.Foto(s.toByteArray()).C(52).N(0, 2).N(0, 2).N(20, 2).N(10, 2).C(53, 1).Bytes();
		IMA ima = new IMA(b.length, b);
		BufferedImage bi = Imprime(ima, 10, 20, 0);
		// The painted image ends 10 wide and 20 high, so the squares now stack with red above
		// green.
		assertEquals(10, ima.ImaI.getWidth(null));
		assertEquals(20, ima.ImaI.getHeight(null));
		// Un cuarto de vuelta a la derecha: lo de la izquierda queda arriba
		assertEquals(0xff0000, Rgb(bi, 5, 2));
		assertEquals(0x00ff00, Rgb(bi, 5, 17));
	}
}
