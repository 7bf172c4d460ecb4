import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Buscar: palabra, patron Sisinf y expresion regular, por las marcas de cada pagina
class BuscarTest {
	static Listado LS;

	@BeforeAll
	static void Abre(@TempDir File dir) throws Exception {
		Listados l = new Listados(48);
		// Each inner array is one page, and each string is one line.
		String[][] textos = { { "EL GATO", "GATO", "123-45", "FIN (UNO)" }, { "X-55", "AX-5Z", "x-5z", "999-00" }, { "GATOS", "X 5Z", "123-456" } };
		for (String[] pag : textos) {
			l.Pagina(true).Codigos(3, 0);
			// FIN lines come after a 740-point advance, far down their page.
			for (String t : pag) l.Linea(t.startsWith("FIN") ? 740 : 12).Texto(72, 0, t);
			l.Linea(12).Codigos(2); }
		Ventanas.Arranca(l.Escribe(new File(dir, "b.slc")).getPath());
		LS = Ventanas.Listado();
	}

	// Busca con el dialogo de Buscar (tipo: texto de su casilla o null) y da el desplegado abierto
	static Desplegar Busca(String palabra, String tipo) throws Exception {
		Ventanas.Clic(LS.BBusc);
		JDialog d = Ventanas.Ventana(JDialog.class, x -> x.getTitle().equals("Desplegar y Buscar"));
		Ventanas.EnEDT(() -> Ventanas.Partes(d, JTextField.class).get(0).setText(palabra));
		if (tipo != null) Ventanas.Clic(d, tipo);
		Ventanas.Clic(d, "Aceptar");
		return Ventanas.Ventana(Desplegar.class, x -> x.getTitle().contains("Página"));
	}

	static void Termina(Desplegar d) throws Exception {
		Ventanas.Menu(d, "Controles", "Terminar");
		// Waits until the display is gone and the main window shows again.
		Ventanas.Espera(() -> !LS.HayDesp && Listado.Ventana.isShowing());
	}

	@Test
	void marcaLasPaginasConLaPalabra() throws Exception {
		Desplegar d = Busca("GATO", null);
		// Matches per page: page 1 has EL GATO and GATO, page 2 none, and page 3 GATOS, so a word
		// also matches inside a longer word.
		assertArrayEquals(new int[] { 2, 0, 1 }, LS.NumBD);
		for (int i = 0; i < 3; i++) Ventanas.Menu(d, "Buscar", "Buscar Siguiente");
		assertEquals("SISINF -- Desplegar archivo -- Página 3 de 3", d.getTitle());
		// Page 2 has no match, so going back from page 3 lands on page 1.
		Ventanas.Menu(d, "Buscar", "Buscar Anterior");
		assertEquals("SISINF -- Desplegar archivo -- Página 1 de 3", d.getTitle());
		Termina(d);
		// Una palabra no es expresion regular
		d = Busca("(UNO", null);
		// The parenthesis is taken literally and matches only FIN (UNO) on page 1.
		assertArrayEquals(new int[] { 1, 0, 0 }, LS.NumBD);
		Termina(d);
		d = Busca("/$X/?/#/@", "Tipo Sisinf");
		assertArrayEquals(new int[] { 0, 1, 0 }, LS.NumBD);
		Termina(d);
		d = Busca("\\d{3}-\\d{2}", "Tipo Regular expression");
		// 123-456 on page 3 is not counted even though it contains a match; only 123-45 and 999-00
		// count.
		assertArrayEquals(new int[] { 1, 1, 0 }, LS.NumBD);
		Termina(d);
	}

	// La marca roja de la palabra actual va solo en su pagina, aunque se vea la siguiente con la suya
	@Test
	void marcaActualSoloEnSuPagina() throws Exception {
		Desplegar d = Busca("FIN \\(UNO\\)|X-55", "Tipo Regular expression");
		Ventanas.Menu(d, "Buscar", "Buscar Siguiente");
		BufferedImage b = DesplegarTest.Pinta(d);
		int marcas = 0, antes = 0;
		// Counts runs of rows with red in the left 40 pixels; a run starts where a red row follows
		// one without red.
		for (int y = 0; y < b.getHeight(); y++) {
			int rojos = DesplegarTest.Pixeles(b, 1, 0, y, 40, y + 1, DesplegarTest.ROJO);
			if (rojos > 0 && antes == 0) marcas++;
			antes = rojos; }
		// Both pages are on screen, but only the current match is marked.
		assertEquals(1, marcas);
		Termina(d);
	}

	// Tras desplegar una busqueda, Desplegar sigue abriendo el listado
	@Test
	void despliegaTrasBuscar() throws Exception {
		Termina(Busca("GATO", null));
		Ventanas.Clic(LS.BDesp);
		Termina(Ventanas.Ventana(Desplegar.class, x -> x.getTitle().endsWith("Página 1 de 3")));
	}
}
