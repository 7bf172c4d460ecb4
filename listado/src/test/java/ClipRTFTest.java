/*
 * End-to-end tests that drive one shared Desplegar window with key and mouse events on a four-page
 * listing. They check the RTF placed on the clipboard or saved to a file, and the ASCII text as
 * well. Inicio builds the listing once and opens the window. Limpia empties the clipboard before
 * each test, so HayRtf stays false until the export places new RTF content.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Portapapeles y Guardar como RTF (y como ASCII), por las teclas de Desplegar sobre un listado de 4 paginas (1 y 3 en la lista)
class ClipRTFTest {
	/**
	 * Matches the flavor that TextoRTF offers, because flavors compare by MIME type and not by
	 * their readable name.
	 */
	static final DataFlavor RTF = new DataFlavor("text/rtf", "RTF");
	static Clipboard cp;
	static Desplegar dsp;
	static Edicion ed;
	@TempDir
	static File dir;

	@BeforeAll
	static void Inicio() throws Exception {
		Listados l = new Listados(48);
		// Registers a 50x30 drawing and returns the index that the image opcode on page 1 refers
		// to.
		int im = l.Imagen(Imas.Dibujo(50, 30).Bytes());
		// La pagina 1 empieza con un registro de un color (11, cuantos, 4 bytes cada uno); CERO, alineado a la derecha en x=12,
		// empieza antes de la orilla
		l.Pagina(true).Codigos(11, 1, 0, 0, 0, 2).Codigos(3, 0).Texto(12, 1, "CERO").Texto(72, 0, "UNO").Codigos(8).Texto(0, 0, "Y").Linea(100)
			.Codigos(3, 1).Texto(72, 0, "DOS").Codigos(4, 6).Texto(300, 1, "TRES").Linea(100)
			.Codigos(3, 0).Texto(72, 0, "CUATRO").Codigos(9, 0, im, 0, 50, 0, 30).Num(10000, 3).Num(0, 3).Codigos(0).Linea(100)
			.Texto(72, 0, "CINCO").Linea(100).Codigos(2);
		// Pages 2 and 4 are not marked for the list, so list exports must skip SEIS and OCHO.
		l.Pagina(false).Texto(72, 0, "SEIS").Linea(100).Codigos(2);
		l.Pagina(true).Texto(72, 0, "SIETE").Linea(100).Codigos(2);
		// Opcode 99 is unknown, so exporting this page must stop with an error.
		l.Pagina(false).Texto(72, 0, "OCHO").Linea(100).Codigos(99, 2);
		Ventanas.Arranca(l.Escribe(new File(dir, "p.slc")).getPath());
		Ventanas.Clic(Ventanas.Ventana(JFrame.class, w -> w == Listado.Ventana), "Desplegar");
		dsp = Ventanas.Ventana(Desplegar.class, w -> true);
		// Waits until the page view exists, since the mouse tests send their events to it.
		ed = Ventanas.Espera(() -> Ventanas.Partes(dsp.getContentPane(), Edicion.class).stream().findFirst().orElse(null));
		cp = Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	// Oprime las teclas en orden en la ventana de Desplegar y las suelta
	static void Teclas(int... k) {
		SwingUtilities.invokeLater(() -> {
			// All keys are pressed before any is released, so the modifiers are held when the last
			// key arrives.
			for (int c : k) dsp.dispatchEvent(new KeyEvent(dsp, KeyEvent.KEY_PRESSED, 0, 0, c, KeyEvent.CHAR_UNDEFINED));
			for (int c : k) dsp.dispatchEvent(new KeyEvent(dsp, KeyEvent.KEY_RELEASED, 0, 0, c, KeyEvent.CHAR_UNDEFINED));
		});
	}

	static boolean HayRtf() {
		return cp.getContents(null).isDataFlavorSupported(RTF);
	}

	static String Rtf() throws Exception {
		// Polls because the export runs on the event thread after the key events are queued.
		Transferable t = Ventanas.Espera(() -> HayRtf() ? cp.getContents(null) : null);
		return new String(((InputStream) t.getTransferData(RTF)).readAllBytes());
	}

	@BeforeEach
	void Limpia() {
		cp.setContents(new StringSelection(""), null);
	}

	@Test
	void PaginaActualAlPortapapeles() throws Exception {
		Teclas(KeyEvent.VK_ALT, KeyEvent.VK_HOME);
		String r = Rtf();
		assertTrue(r.startsWith("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fnil Monospaced;}{\\f1\\fnil SansSerif;}}"
				+ "\\paperw12440\\paperh16040\\margl720\\margr720\\margt720\\margb720\n"), r);
		// CERO gets a right tab at 240 twips and UNO a tab at 1440 (72*20); Y follows a space, so
		// it gets no tab of its own.
		assertTrue(r.contains("\\pard\\tqr\\tx240\\tx1440 \\tab{\\f0\\fs20 CERO}\\tab{\\f0\\fs20 UNO} {\\f0\\fs20 Y}\\par\n"), r);
		// Font 1 is bold by its own attributes; attribute 6 adds underline (2) and italic (4) to
		// TRES.
		assertTrue(r.contains("\\pard\\tx1440\\tqr\\tx6000 \\tab{\\f1\\fs24\\b DOS}\\tab{\\f1\\fs24\\b\\i\\ul TRES}\\par\n"), r);
		// The picture data begins with the PNG signature in hex, and its goal size is 20 times the
		// pixel size.
		assertTrue(r.contains("{\\f0\\fs20 CUATRO}\\tab{\\pict\\pngblip\\picw50\\pich30\\picwgoal1000\\pichgoal600 89504e47"), r);
		assertTrue(r.endsWith("{\\f0\\fs20 CINCO}\\par\n}"), r);
		assertFalse(r.contains("SEIS") || r.contains("\\page"), r);
	}

	@Test
	void ListaGuardadaEnArchivo() throws Exception {
		File f = new File(dir, "lista.rtf");
		Teclas(KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_END);
		Ventanas.Elige(f);
		String r = Ventanas.Espera(() -> f.exists() && Files.readString(f.toPath()).endsWith("}") ? Files.readString(f.toPath()) : null);
		// A single \page separates page 1 from page 3, and the document ends right after SIETE's
		// paragraph.
		assertTrue(r.matches("(?s).*UNO.*CINCO\\}\\\\par\n\\\\page\n[^}]*SIETE\\}\\\\par\n\\}"), r);
		assertFalse(r.contains("SEIS") || r.contains("OCHO"), r);
	}

	// Como ASCII: lo que cae antes de la orilla se pierde; el espacio separa
	@Test
	void PaginaActualComoAscii() throws Exception {
		Teclas(KeyEvent.VK_SHIFT, KeyEvent.VK_ALT, KeyEvent.VK_HOME);
		String a = (String) Ventanas.Espera(() -> cp.getData(DataFlavor.stringFlavor).equals("") ? null : cp.getData(DataFlavor.stringFlavor));
		assertTrue(a.startsWith("RO" + " ".repeat(10) + "UNO Y\r\n"), a);
		assertTrue(a.endsWith("\r\n" + " ".repeat(12) + "CINCO\r\n\r\n\r\n\r\n"), a);
	}

	// Lineas cuyo fondo cae entre el inicio y el fin de la seleccion; hasta el pie de la pagina da las que quedan;
	// debajo de todo el texto, ninguna
	@Test
	void SeleccionDaSusLineas() throws Exception {
		assertEquals("DOS TRES CUATRO", Seleccion(150, 250));
		assertEquals("CUATRO CINCO", Seleccion(250, 790));
		assertEquals("", Seleccion(600, 790));
	}

	String Seleccion(int yi, int yf) throws Exception {
		// Scales page points to component pixels, taking the page width as 622 as in the \paperw
		// value.
		double fr = (ed.getWidth() - 18) / 622.0;
		SwingUtilities.invokeAndWait(() -> {
			ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_PRESSED, 0, 0, 20, (int) (yi * fr), 1, false));
			ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_DRAGGED, 0, 0, 600, (int) (yf * fr), 1, false));
		});
		Limpia();
		Teclas(KeyEvent.VK_INSERT);
		// Strips the header, picture data, control words, braces and whitespace, leaving only the
		// words of the selected lines.
		return Rtf().replaceAll("(?s)^.*?\\\\margb720\n|(\\\\pict[^}]*|\\\\\\w+|[{}\\s])+", " ").trim();
	}

	@Test
	void CodigoDesconocidoDaErrorSinRtf() throws Exception {
		Teclas(KeyEvent.VK_END);
		Ventanas.Espera(() -> dsp.getTitle().contains("gina 4"));
		Teclas(KeyEvent.VK_ALT, KeyEvent.VK_HOME);
		Dialogo d = Ventanas.Ventana(Dialogo.class, w -> true);
		assertTrue(((Label) d.getContentPane().getComponent(0)).getText().startsWith("Inconsistencia"));
		Ventanas.Cierra(d);
		Ventanas.Espera(() -> !d.isShowing());
		// Drains the event queue so the Home key is handled after the error dialog has closed.
		SwingUtilities.invokeAndWait(() -> {});
		Teclas(KeyEvent.VK_HOME);
		// The failed export leaves the clipboard empty, without RTF.
		assertFalse(HayRtf());
	}
}
