import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

// Maneja desde las pruebas las ventanas de Listado
class Ventanas {

	// Arranca Listado.main con sus argumentos, sin esperar
	static void Arranca(String... args) {
		// Runs on its own thread, so a main that blocks or opens modal dialogs does not hold up
		// the test.
		new Thread(() -> Listado.main(args)).start();
	}

	// El Listado que atiende EspEvento
	static Listado Listado() throws Exception {
		return Espera(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof Listado.EspEvento) return ((Listado.EspEvento) t).owner;
			return null; });
	}

	static <T> T Espera(Callable<T> s) throws Exception {
		// Tries 150 times, 100 ms apart, for about 15 seconds before failing.
		for (int i = 0; i < 150; i++) {
			T v = s.call();
			// Both null and FALSE mean not yet.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(100); }
		throw new AssertionError("No llego a tiempo");
	}

	// La ventana visible de la clase c que cumple p
	static <T extends Window> T Ventana(Class<T> c, Predicate<T> p) throws Exception {
		return Espera(() -> {
			for (Window w : Window.getWindows())
				if (c.isInstance(w) && w.isShowing() && p.test(c.cast(w))) return c.cast(w);
			return null; });
	}

	// Los componentes de clase k dentro de c, en su orden
	static <T extends Component> List<T> Partes(Container c, Class<T> k) {
		List<T> l = new ArrayList<T>();
		for (Component h : c.getComponents()) {
			if (k.isInstance(h)) l.add(k.cast(h));
			if (h instanceof Container) l.addAll(Partes((Container) h, k)); }
		return l;
	}

	static void EnEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	// Oprime el boton; si abre un dialogo modal, vuelve con el dialogo abierto
	static void Clic(AbstractButton b) throws Exception {
		// invokeLater keeps a modal dialog opened by the click from blocking the test. The empty
		// invokeAndWait returns once the click has run or the dialog's own event loop is serving
		// the queue.
		SwingUtilities.invokeLater(b::doClick);
		EnEDT(() -> {});
	}

	static void Clic(Container c, String texto) throws Exception {
		for (AbstractButton b : Partes(c, AbstractButton.class))
			if (texto.equals(b.getText())) { Clic(b); return; }
		throw new AssertionError(texto);
	}

	// Elige del menu su opcion (el texto con que empieza)
	static void Menu(JFrame f, String menu, String opcion) throws Exception {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			JMenu m = f.getJMenuBar().getMenu(i);
			for (Component c : m.getMenuComponents())
				if (m.getText().equals(menu) && c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(opcion)) {
					Clic((JMenuItem) c);
					return; }}
		throw new AssertionError(opcion);
	}

	static void Cierra(Window w) throws Exception {
		// WINDOW_CLOSING goes through the window's own close handling, as the close button would.
		EnEDT(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	// Contesta el JFileChooser abierto con el archivo f
	static void Elige(File f) throws Exception {
		JFileChooser fc = Partes(Ventana(Window.class, w -> !Partes(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		EnEDT(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
		// Runs the events queued by the approval before returning.
		EnEDT(() -> {});
	}
}
