/*
 * Builds an RTF document from a page-description byte stream and either places it on the system
 * clipboard or writes it to a file. The constructor opens the destination, through a save dialog
 * if asked. It writes the header with the font table and the paper and margin sizes. It also
 * creates a ClipASCII that picks which lines of each page are kept. CargaPagina is then called
 * once per page to append paragraphs, BrincaHoja asks for a page break before the next page, and
 * Fin closes the document and delivers it. Failures are kept in error and shown through Dialogo.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

class ClipRTF {

	/**
	 * Page-description stream read by CargaPagina: an opcode byte followed by its operands.
	 */
	private byte[] inf;
	private FontSisinf[] fs;
	private int papW;
	/**
	 * True writes to the file opened in fos; false places the result on the clipboard.
	 */
	private boolean archivo;
	private Desplegar dsp;
	private IMA[] VIma;
	private int Opciones;
	private StringBuffer s;
	/**
	 * 0 means no error; 1 means the save dialog was cancelled and no dialog is shown; other codes
	 * are reported by rerror.
	 */
	private int error;
	/**
	 * Set by BrincaHoja and consumed by the next page that starts with record type 1, so a \page
	 * never ends the document.
	 */
	private boolean hoja;
	private ClipASCII asc;
	private FileOutputStream fos;

	ClipRTF (Desplegar dsp, byte[] inf, FontSisinf[] fs, int pap, int papW, int papH, int marW, int marH,
					int marco, int orient, boolean archivo, double avx, boolean revdest, String arc, Graphics g,
					IMA[] VIma, int Opciones) {
			this.dsp = dsp;
			this.inf = inf;
			this.fs = fs;
			this.papW = papW;
			this.archivo = archivo; 	// Archivo o portapapeles
			this.VIma = VIma;
			this.Opciones = Opciones;
			error=0;
			if (archivo) {
				if (revdest) {			// Revisar destino
					JFileChooser chooser = new JFileChooser();
					int returnVal = chooser.showSaveDialog(dsp);
					dsp.toFront();
					if (returnVal != JFileChooser.APPROVE_OPTION) {
						// From here on fos and asc stay null, so callers must check HayError
						// before loading pages.
						error = 1;		// Cancelado, nada que avisar
						return;
					}
					arc = chooser.getSelectedFile().getAbsolutePath();
				}
				try {
					fos = new FileOutputStream (arc);
				} catch (FileNotFoundException err) {
					rerror (1);
					return;
				}
			}
			// Shares the paper and margin data so that ClipASCII's li and lf give the range of
			// lines that CargaPagina writes out.
			asc = new ClipASCII (dsp,inf,fs,pap,papW,papH,marW,marH,marco,orient,archivo,avx,revdest,arc,true);	// Escoge los renglones
			s = new StringBuffer ("{\\rtf1\\ansi\\deff0{\\fonttbl");
			for (int i=0; i<fs.length; i++)
				if (fs[i].Definido)
					s.append("{\\f").append(i).append("\\fnil ")
					 .append(fs[i].Val_I(1)==0 ? fs[i].Val_S() : ParmSis.SacarFontImp(fs[i].Val_I(1))).append(";}");
			// Sizes are scaled by 20 into twips; papW 622 gives \paperw12440 and a 36 margin gives
			// \margl720.
			s.append("}\\paperw").append(papW*20).append("\\paperh").append(papH*20)
			 .append("\\margl").append(marW*20).append("\\margr").append(marW*20)
			 .append("\\margt").append(marH*20).append("\\margb").append(marH*20);
			if (orient!=1) s.append("\\landscape");
			s.append("\n");
	}

	public int HayError () {
		return error;
	}

	private void rerror (int err) {
		error = err;
		new Dialogo (dsp,2,error,archivo);
	}

	public String Fin () {
		// Closes the group opened by {\rtf1; s is then dropped, so Fin must be the last call.
		s.append("}");
		byte[] sl = s.toString().getBytes();
		s = null;
		if (!archivo) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new TextoRTF (sl),null);
			return null;
		}
		try {
			// If the write fails, the stream is still closed and code 3 is reported; a failure on
			// close alone reports 2.
			fos.write (sl,0,sl.length);
		} catch (IOException err) {
			try {
				fos.close();
			} catch (IOException io) {
			}
			rerror (3);
			return null;
		}
		try {
			fos.close();
		} catch (IOException io) {
			rerror (2);
		}
		return null;
	}

	public void BrincaHoja () {		// El \page se pone solo si sigue otra pagina
		hoja = true;
	}

	public void CargaPagina(int ap, int pyi, int pyf, int avy) {
		int t = inf[ap++];
		// Only a page record tagged 1 produces output; any other page is skipped and leaves a
		// pending page break waiting.
		if (t!=1) return;
		if (hoja) s.append("\\page\n");
		hoja = false;
		// Must run before the loop so asc.li and asc.lf hold this page's line range.
		asc.PagIniFin (ap,pyi,pyf,avy);
		StringBuffer tab = new StringBuffer();	// Tabuladores del renglon
		StringBuffer l = new StringBuffer();	// Contenido del renglon
		int fn = 0;
		int atr = 0;
		int nl = 0;
		// Cleared by a space opcode, so the text right after a space continues the line without a
		// tab stop.
		boolean UsarPos = true;
		boolean f = false;
		do {
			int op = inf [ap++];
			switch (op) {
				case 2:		// FinPag
					f = true;
					break;
				case 3: 	// Font (htipo)
					fn = inf[ap++];
					break;
				case 4: 	// Atributos del texto que sigue
					atr = inf[ap++];
					break;
				case 5: 	// Texto
					// Alignment code: 1 gives a right tab, 3 or 5 a centered tab, and 5 centers on
					// papW*10, half the paper width in twips.
					int OpX = (inf[ap+3]&0x3F)%16;
					if (UsarPos)
						Tabula (tab,l,OpX==1 ? "\\tqr" : (OpX==3 || OpX==5 ? "\\tqc" : ""),OpX==5 ? papW*10 : PasaXY (inf,ap)/5);
					UsarPos = true;
					int n = inf[ap+4];
					ap +=5;
					// Adds the font's own attribute bits to the run's bits; bit 1 is bold, 4
					// italic and 2 underline. atr resets after each run.
					atr |= fs[fn].Val_I(4);
					// \fs counts half-points, so a font size of 10 gives \fs20.
					l.append("{\\f").append(fn).append("\\fs").append(Math.round(fs[fn].Val_D(8)*2));
					if ((atr&1)!=0) l.append("\\b");
					if ((atr&4)!=0) l.append("\\i");
					if ((atr&2)!=0) l.append("\\ul");
					l.append(' ');
					for (int i=0; i<n; i++) {
						int c = inf[ap+i]&0xFF;
						// Bytes above 127 become \'hh escapes; backslash and braces are escaped
						// because RTF uses them for control syntax.
						if (c>127) l.append("\\'").append(Integer.toHexString(c));
						else {
							if ((c=='\\') || (c=='{') || (c=='}')) l.append('\\');
							l.append((char) c);
						}
					}
					l.append('}');
					ap +=n;
					atr = 0;
					break;
				case 6:		// Alineacion
					ap += 4;
					break;
				case 7: 	// Fin de linea
					ap += 3;
					// Lines outside ClipASCII's range are dropped but still counted, so nl keeps
					// matching ClipASCII's numbering.
					if ((nl>=asc.li) && (nl<=asc.lf))
						s.append("\\pard").append(tab).append(' ').append(l).append("\\par\n");
					tab.setLength(0);
					l.setLength(0);
					nl++;
					break;
				case 8:		// Espacio
					UsarPos = false;
					l.append(' ');
					break;
				case 9: 	// Imagen, dibujada por IMA en un PNG
					// Width, height and the VIma index are each two base-100 bytes, so bytes 0 and
					// 50 give 50.
					int w = inf[ap+2]*100+inf[ap+3];
					int h = inf[ap+4]*100+inf[ap+5];
					BufferedImage bi = new BufferedImage (w,h,BufferedImage.TYPE_INT_RGB);
					Graphics2D gi = bi.createGraphics();
					gi.setColor(Color.white);
					gi.fillRect(0,0,w,h);
					VIma[inf[ap]*100+inf[ap+1]].ImprimeIMA(gi,0,0,w,h,Opciones,(inf[ap+12]&1)!=0,(inf[ap+12]&2)!=0,true);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					try {
						ImageIO.write(bi,"png",png);
					} catch (IOException err) {
						rerror (4);
						return;
					}
					Tabula (tab,l,"",PasaXY (inf,ap+6)/5);
					l.append("{\\pict\\pngblip\\picw").append(w).append("\\pich").append(h)
					 .append("\\picwgoal").append(w*20).append("\\pichgoal").append(h*20).append(' ');
					// The PNG is written as lowercase hex, two digits per byte, as \pngblip
					// requires.
					for (byte b : png.toByteArray())
						l.append(Character.forDigit((b>>4)&15,16)).append(Character.forDigit(b&15,16));
					l.append('}');
					ap += 13;
					break;
				case 10: 	// InicializaVectorColores
					ap += 1;
					break;
				case 11: 	// Colores
					ap += 1+inf[ap]*4;
					break;
				case 20: 	// Caja
				case 21: 	// Vector
				case 23: 	// Arco
					ap += 10;
					break;
				case 22: 	// InicioMarcoTexto
					ap += 13;
					break;
				default:		// Operacion desconocida
					rerror (5);
					f = true;
			}
		} while (!f);
	}

	private void Tabula (StringBuffer tab, StringBuffer l, String tipo, int x) {	// x en twips
		// Non-positive positions add no tab stop, so text at or before the left edge just follows
		// the previous run.
		if (x<=0) return;
		tab.append(tipo).append("\\tx").append(x);
		l.append("\\tab");
	}

	private int PasaXY (byte[] Inf, int Pos) {
		// Three base-100 digits; CargaPagina divides the result by 5 to get twips, so 1200 becomes
		// \tx240.
		return ((Inf[Pos]*10000)+(Inf[Pos+1]*100)+Inf[Pos+2]);
	}


	class TextoRTF implements Transferable {

		/**
		 * Only this MIME type is offered; no plain-text flavor is given.
		 */
		DataFlavor rtf = new DataFlavor ("text/rtf","Rich Text Format");
		byte[] sl;

		TextoRTF (byte[] sl) {
			this.sl = sl;
		}
		public DataFlavor[] getTransferDataFlavors () {
			return new DataFlavor[] {rtf};
		}
		public boolean isDataFlavorSupported (DataFlavor df) {
			return rtf.equals(df);
		}
		public Object getTransferData (DataFlavor df) throws UnsupportedFlavorException {
			if (!rtf.equals(df)) throw new UnsupportedFlavorException (df);
			// A new stream on each request lets every reader start from the first byte.
			return new ByteArrayInputStream (sl);
		}
	}

}
