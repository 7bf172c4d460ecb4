import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Abrir: un listado dañado da su dialogo de error y el programa sigue; Nuevo abre otro; Ayuda
class AbrirTest {

	@Test
	void abreDanadoNuevoYAyuda(@TempDir File dir) throws Exception {
		Listados l = new Listados(0);
		l.Pagina(true).Codigos(3, 0).Linea(12).Texto(72, 0, "UNO").Codigos(2);
		l.Pagina(false).Codigos(3, 1).Linea(12).Texto(72, 0, "DOS").Codigos(2);
		byte[] b = l.Bytes();
		File danado = new File(dir, "danado.slc");
		try (FileOutputStream o = new FileOutputStream(danado)) {
			// Drops the last 20 bytes, so reading runs out early and gives the unexpected-EOF
			// error.
			o.write(b, 0, b.length - 20); }
		Ventanas.Arranca(danado.getPath());
		// After the error the program must carry on with no listing loaded.
		CierraError();
		Listado ls = Ventanas.Listado();
		assertFalse(ls.HayLis);
		Ventanas.Clic(ls.BNuevo);
		Ventanas.Elige(l.Escribe(new File(dir, "bueno.slc")));
		// The new file loads after the chooser is answered, so the test waits for it.
		Ventanas.Espera(() -> ls.HayLis);
		assertEquals(2, ls.TotPag);
		assertEquals("[true, false]", Arrays.toString(ls.SeImp));
		assertEquals(new File(dir, "bueno.slc").getPath(), ls.JTNom.getText());
		// Ayuda: su dialogo, y al cerrarlo los botones siguen atendidos
		Ventanas.Clic(ls.BAyuda);
		Ventanas.Cierra(Ventanas.Ventana(JDialog.class, x -> x.getTitle().equals("Ayuda este programa")));
		// The help dialog must clear HayAyuda when it closes, or later buttons are ignored.
		Ventanas.Espera(() -> !ls.HayAyuda);
		// Un dañado tras el bueno deja sin listado
		Ventanas.Clic(ls.BNuevo);
		Ventanas.Elige(danado);
		CierraError();
		assertFalse(ls.HayLis);
	}

	// El dialogo de error al leer un listado dañado, que se cierra
	static void CierraError() throws Exception {
		JDialog d = Ventanas.Ventana(JDialog.class, x -> x.getTitle().equals("Error en el archivo"));
		JOptionPane op = Ventanas.Partes(d, JOptionPane.class).get(0);
		// The message is two lines: the operation, then the cause.
		assertArrayEquals(new String[] { "Operacion: Leer archivo", "EOF no esperado" }, (Object[]) op.getMessage());
		Ventanas.Clic(Ventanas.Partes(op, javax.swing.JButton.class).get(0));
	}
}
