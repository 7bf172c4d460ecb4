/*
 * Shows a modal error dialog in one of two languages. tf picks the title, for ASCII or RTF export,
 * and tp picks a fixed set of two or three message lines. The Spanish text is used when
 * ParmSis.SacarIdioma returns true. The parent frame is disabled while the dialog is up, and the
 * nested window listener enables it again when the user closes the dialog. Labels are placed by
 * hand, sized from font metrics, and the dialog is centred using the parent frame's width and
 * height.
 */
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

	class Dialogo extends JDialog {

		private JFrame sup;

		/**
		 * tf 1 gives the ASCII title and tf 2 the RTF title; any other value keeps the blank
		 * title. tp chooses among message sets 1 to 8 and 10.
		 */
		Dialogo (JFrame sup, int tf, int tp, boolean arch) {
      	// Because the dialog is modal, the show() call at the end blocks, so this constructor
      	// returns only after the dialog is dismissed; callers such as the ASCII exporter wait
      	// here.
      	super (sup," ",true); // El 'true' indica modal
			boolean Idioma = ParmSis.SacarIdioma();
			String [] st = null;
			this.sup = sup;
			// The parent stays disabled until DlgEventos.windowClosing enables it again.
			sup.setEnabled (false);
			switch (tf) {
				case 1:
					if (Idioma)
						 setTitle (new String("Error al bajar informaci\u00f3n en formato ASCII"));
					else setTitle (new String("Error downloading ASCII data format"));
					break;
				case 2:
					if (Idioma)
						 setTitle (new String("Error al bajar informaci\u00f3n en formato RTF"));
					else setTitle (new String("Error downloading RTF data format"));
					break;
			}
			// Se supone tope fijo [por el momento], por esa la lista se da 'constante'.
			switch (tp) {
				case 1:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Error al crear archivo - Error de privilegios y/o espacio en disco.");
						 st[1] = new String("Revisar instalaci\u00f3n del SO, permisos y espacio en disco.");
					} else {
 						 st[0] = new String("Error creating file - Privileges or capacity error.");
						 st[1] = new String("Ensure correct SO instalation and permises, check for free space.");
					};
					break;
				case 2:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Error al cerrar archivo - Error de privilegios o mal uso.");
						 st[1] = new String("Revisar permisos y da\u00f1os en disco");
					} else {
						 st[0] = new String("Error closing file - Privileges or misuse");
						 st[1] = new String("Ensure permises and check disk problems");
					};
					break;
				case 3:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Error al escribir archivo - Error de privilegios y/o espacio en disco.");
						 st[1] = new String("Revisar instalaci\u00f3n del SO, permisos y espacio en disco.");
					} else {
 						 st[0] = new String("Error writing file - Privileges or capacity error.");
						 st[1] = new String("Ensure correct SO instalation and permises, check for free space.");
					};
					break;
				case 4:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Error al procesar secuencia RTF - Error interno.");
						 st[1] = new String("--- Favor reportar a ZENTRIX ---");
					} else {
						 st[0] = new String("Error processing RTF secuence - Internal error.");
						 st[1] = new String("--- Please report to ZENTRIX ---");
					};
					break;
				case 5:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Inconsistencia o error interno al interpretar secuencia.");
						 st[1] = new String("--- Favor reportar a ZENTRIX ---");
					} else {
						 st[0] = new String("Internal error in commands sequence.");
						 st[1] = new String("--- Please report to ZENTRIX ---");
					};
					break;
				case 6:
					st = new String[3];
					if (Idioma) {
						 st[0] = new String("No se puede cargar el DLL - Error de privilegios -");
						 st[1] = new String("Ser\u00e1 necesario instalar nuevamente ELSRTF.DLL");
						 st[2] = new String("Consulte www.zentrix.example - Actualizaciones - para mayor informaci\u00f3n");
					} else {
						 st[0] = new String("Error loading the DLL - Security error -");
						 st[1] = new String("It will be necessary to reinstall ELSRTF.DLL");
						 st[2] = new String("Consult www.zentrix.example - Actualizaciones - for more information");
					};
					break;
				case 7:
					st = new String[3];
					if (Idioma) {
						 st[0] = new String("No se puede cargar el DLL - No se encuentra o est\u00e1 da\u00f1ado -");
						 st[1] = new String("Ser\u00e1 necesario instalar nuevamente ELSRTF.DLL");
						 st[2] = new String("Consulte www.zentrix.example - Actualizaciones - para mayor informaci\u00f3n");
					} else {
						 st[0] = new String("Error loading the DLL - It could not be found or it is corrupt -");
						 st[1] = new String("It will be necessary to reinstall ELSRTF.DLL");
						 st[2] = new String("Consult www.zentrix.example - Actualizaciones - for more information");
					};
					break;
				case 8:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Error al mandar informaci\u00f3n al dll - Error al escribir en el portapapeles.");
						 st[1] = new String("--- Favor reportar a ZENTRIX ---");
					} else {
						 st[0] = new String("Error sending data to the dll - Error " +
												 "writing to the clipboard.");
						 st[1] = new String("--- Please report to ZENTRIX ---");
					};
					break;
				
				case 10:
					st = new String[2];
					if (Idioma) {
						 st[0] = new String("Error al procesar secuencia RTF - Error interno.");
						 st[1] = new String("--- Favor reportar a ZENTRIX ---");
					} else {
						 st[0] = new String("Error processing RTF secuence - Internal error.");
						 st[1] = new String("--- Please report to ZENTRIX ---");
					};
					break;
			}
			// These are the parent frame's width and height, not the screen's, and they are used
			// only for centring.
			int dw = sup.getBounds().width;	// Calculamos ancho total pantalla
			int dh = sup.getBounds().height;// Calculamos alto total pantalla
			int h=0, w=0;		// Alto-ancho del dialogo
			// With a null layout, every label needs the explicit bounds set in the loop.
			getContentPane().setLayout (null);
			Label [] lb = new Label[st.length];
			FontMetrics fm = getFontMetrics(getFont());
			Insets xy = getInsets();
			// Example with a font height of 15 and two lines: for i=0, h becomes 5 and the label
			// goes at top+10; then 15 and 5 are added, making h 25. For i=1, h becomes 30 and the
			// label goes at top+35; the last line's height is not added, so h ends at 35 and then
			// 85 after the button space.
			int t=0;
			for (int i=0; i<st.length; i++) {
				lb[i] = new Label (st[i]);
				getContentPane().add (lb[i]);
				// Each label is 20 pixels wider than its text, and w keeps the widest one.
				t = 20+fm.stringWidth(st[i]);
				if (t>w) w=t;
				h +=5;
				lb[i].setBounds (xy.right+5,xy.top+5+h,t,fm.getHeight());
				// The last line's height is left out here; the 50 pixels added after the loop
				// cover it and the button area.
				if (i<(st.length-1)) h +=fm.getHeight();
				h +=5;
			}
			h +=50;	// Espacio para el boton de OK
			w +=10;	// Espacio para los laterales
			// Subtracting the dialog size from the parent size and halving centres it inside a
			// rectangle of the parent's size.
			setBounds ((dw-w)/2,(dh-h)/2,w,h);
			setFocusable(true);
			addWindowListener (new DlgEventos(this));
   			show();
		}
		
		/**
		 * Static listener that holds the dialog so it can reach the dialog's private parent field.
		 */
		static class DlgEventos extends WindowAdapter {

			final Dialogo dialogo;

			DlgEventos(Dialogo d) {
				this.dialogo = d;
			}

		//	Permite regresar a la aplicación despues de cerrar el error.
			public void windowClosing(WindowEvent e) {
				// Without this the parent frame would remain disabled after the error is closed.
				dialogo.sup.setEnabled (true);
			}
		}
	}
