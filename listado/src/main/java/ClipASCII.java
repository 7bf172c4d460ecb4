import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Converts page records into plain text lines, placing each character at column position/avx and
 * ending lines with CR-LF. The text goes to a file or the clipboard, or is returned as a String
 * when dStr is set.
 */
class ClipASCII {

	private byte[] inf;
	private int papW;
	private double avx;
	private boolean archivo;
	private Desplegar dsp;
	private boolean revdest;
	private JFrame FRM;
	public StringBuffer s;
	private String finl;
	private int error;
	int li;
	int lf;
	private Disco dsk;
	private PortP pop;
	private boolean dStr;
	
	ClipASCII (Desplegar dsp, byte[] inf, FontSisinf[] fs, int pap, int papW, int papH, int marW, int marH,
					int marco, int orient, boolean archivo, double avx, boolean revdest, String arc, boolean dStr) {
			FRM = dsp;				// Se acostumbra que el frame padre sea el dsp, pero no siempre
			this.dsp = dsp;
			this.avx = avx;
			this.papW = papW;
			this.inf = inf;
			this.archivo = archivo; 	// Archivo o portapapeles
			this.revdest = revdest;		// Revisar destino
			this.dStr = dStr;			// Se indica que devuelva un string
			error=0;
			// With dStr set, no file or clipboard is opened; ClipRTF relies on this to use an
			// instance only for line selection.
			if (!dStr) {
				if (archivo)
						dsk = new Disco (revdest,arc,dsp);
				else	pop = new PortP ();
				if (error!=0) return;
			}	
			s = new StringBuffer(20000);
			// CR-LF is built from bytes so line ends do not depend on the platform separator.
			byte[] n = new byte[2];
			n[0] = 13;	// Paso a un String el CR-LF
			n[1] = 10;
			finl = new String (n,0,2);
	}
	
	public void PonFrame(JFrame f) {
		FRM = f;
	}
	
	public int HayError () {
		return error;
	}
	
	private void rerror (int err) {	// Se pone (error=err y) se despliega (hubo) error
		error = err;
		new Dialogo (FRM,1,error,archivo); // Así de sencillo -- lo despliego
	}
	
	/**
	 * In String mode the buffer is released here, so an instance produces output only once.
	 */
	public String Fin () {
		if (dStr) {
			String ss = s.toString();
			s = null;
			return (ss);
		}
		if (dsk!=null) dsk.Bajar ();
		if (pop!=null) pop.Bajar ();
		return null;
	}

	/**
	 * Pages are separated by three line ends.
	 */
	public void BrincaHoja () {
		s.append(finl);
		s.append(finl);
		s.append(finl);
	}

	void PagIniFin (int ap, int pyi, int pyf, int avy) {	// Pagina fisica inicio y fin
		// -1 means the whole page; 65000 is above any line count.
		if (pyi==-1) {
			li = 0;
			lf = 65000;
			return;
		}
		double av = 0;
		double ai = avy + pyi;
		double af = avy + pyf;
		int a = ap;
		boolean f = false;
		int nl = 0;
		lf = -1;
		li = -1;
		// Each opcode must skip the same payload length here as in both CargaPagina methods, or
		// the line numbers drift apart.
		do {
			int op = inf [a++];
			switch (op) {
				case 2:		// FinPag
					if (li==-1) li = nl;
					lf = nl;
					return;
				case 8:		// Retorno de carro
					break;
				case 3: 	// Font (htipo)
					a++;
					break;
				case 4: 	// Densidad
					a++;
					break;
				case 5: 	// Texto
					a +=4;
					int n = inf[a++];
					a +=n;	// Brinco texto
					break;
				case 6:		// Alineacion
					a += 4;
					break;
				case 7: 	// Fin de linea
					// The height is read before its three bytes are skipped.
					double v = PasaXY (inf,a); v /=100.0;
					if ((li==-1) && ((av+v)>=ai)) li = nl;
					if ((av+v)>=af) {
						lf = nl;
						return;
					}
					av +=v;
					nl++;
					a += 3;
					break;
				case 9: 	// FinMarcoTexto
					a += 13;
					break;
				case 10: 	// InicializaVectorColores
					a += 1;
					break;
				case 11: 	// Colores
					a += 1+inf[a]*4;
					break;
				case 20: 	// Caja
				case 23: 	// Arco
					a += 10;
					break;
				case 21: 	// Vector
					a += 10;
					break;
				case 22: 	// InicioMarcoTexto
					a += 13;
					break;
				default:
					f = true;	
			}
		} while (!f);
	}

	public void CargaPagina(int ap, int pyi, int pyf, int avy) {
		int ca=1;
		double px=0;
		byte[] linea = new byte[2048];
		for (int i=0; i<2048; i++) linea[i]=32;
		// The page must start with opcode 1; anything else produces no output.
		int t = inf[ap++];
		if (t!=1) return;	// Esto no es pagina en que estamos???
		boolean f = false;
		PagIniFin (ap,pyi,pyf,avy);
		boolean UsarPos = true;
		double vp = 0;
		int nl=0;
		do {
			int op = inf [ap++];
			switch (op) {
				case 2:		// FinPag
					BrincaHoja ();
					f = true;
					break;
				case 3: 	// Font (htipo)
					ap +=1;
					break;
				case 4: 	// Densidad
					ap +=1;
					break;
				case 5: 	// Texto
					// After a space record (op 8) the stored position is ignored, and text
					// continues where the previous run ended.
					if (UsarPos) {
						px = PasaXY (inf,ap); /* Siempre assumire valor */
						px /=100.0;
					}					
					ap +=3;
					UsarPos = true;
					double pxx;
					int OpT = inf [ap++];
					// The low four bits give horizontal alignment and the next two the vertical
					// position; OpY is not used here.
					OpT &= 0x3F;
					int OpX = OpT%16;		// Derecha - Centrado - Justificado
					int OpY = OpT / 16;		// 					  - Superindice - Subindice
					int n = inf[ap++];
					pxx = avx * n;
					// 1 puts the right edge of the text at px, 3 centres the text on px, and 5
					// centres it on the paper width.
					switch (OpX) {
						case 1:
							px -= pxx;
							break;
						case 3:
							px -= pxx/2.0;
							break;
						case 5: // propuesta
							px = (papW-pxx)/2.0;
							break;
					}
					// Example: px 40 with avx 2 gives column 20. Characters outside columns
					// 0..2047 are dropped.
					int c = (int) (px/avx);
					int i;
					for (i=0; i<n; i++) {
						if ((c+i)>=0 && (c+i)<2048)
							linea [c+i] = inf[ap+i];
					}
					ap +=n;	// Brinco texto
					// ca is the rightmost column written. It starts at 1, so an empty line still
					// emits one space.
					if ((c+n)>ca) ca = c+n;
					px += pxx;
					break;
				case 6:		// Alineacion
					ap += 4;
					break;
				case 7: 	// Fin de linea
					ap += 3;
					// Only lines inside li..lf are written, but every line still advances nl.
					if ((nl>=li) && (nl<=lf)) {
						if (ca>2048) ca=2048;
						s.append(new String (linea,0,ca));
						s.append(finl);
					}
					px = 0;
					ca = 1;
					nl++;
					for (i=0; i<2048; i++) linea[i]=32;
					break;
				case 8:		// Retorno de carro
					UsarPos = false;
					px += avx;
					break;
				case 9: 	// FinMarcoTexto
					ap += 13;
					break;
				case 10: 	// InicializaVectorColores (nc, nt0, nt1)
					ap += 1;
					break;
				case 11: 	// Colores
					ap += 1+inf[ap]*4;
					break;
				case 20: 	// Caja
				case 23: 	// Arco
					ap += 10;
					break;
				case 21: 	// Vector
					ap += 10;
					break;
				case 22: 	// InicioMarcoTexto
					ap += 13;
					break;
				default:		// Operacion desconocida
					// An unknown opcode ends the page and shows error 5.
					rerror (5);
					f = true;	
			}
		} while (!f);
	}

	/**
	 * Reads three signed bytes as base-100 digits: 1,23,45 gives 12345.
	 */
	private int PasaXY (byte[] Inf, int Pos) {
		return ((Inf[Pos]*10000)+(Inf[Pos+1]*100)+Inf[Pos+2]);
	}


	/**
	 * Opens the target file at construction; when rev is set, a save dialog may replace arc.
	 */
	class Disco {

		FileOutputStream fos;
		int l;
		byte[] sl;

		Disco (boolean rev, String arc, Desplegar dsp) {
			if (rev) {
				JFileChooser chooser = new JFileChooser();
  		   	int returnVal = chooser.showSaveDialog(dsp);
				dsp.toFront();
		   	if(returnVal == JFileChooser.APPROVE_OPTION)
		       	arc = (chooser.getSelectedFile().getAbsolutePath());
			}
			try {
				fos = new FileOutputStream (arc);
			} catch (FileNotFoundException err) {
				rerror (1);	// El default
			}
		}
		
		/**
		 * A write error closes the stream and reports 3; a close error reports 2.
		 */
		public void Bajar () {
			l = s.length();
			sl = new byte[l];
			sl = s.toString().getBytes();
			try {
				fos.write (sl,0,sl.length);
			} catch (IOException err) {
				try {
					fos.close();
				} catch (IOException io) {
				}
				rerror (3);		// El default
				return;			// No sigo porque no es posible
			}	
			sl = null;
			s = null; 		// Libera mientras se cierra pero en esta programacion no importa tanto
			try {
				fos.close();
			} catch (IOException io) {
				rerror (2);		// El default
				return;			// No sigo porque no es posible
			}
		}
	}

	class PortP {
		
		int l;
		byte[] sl;
		Clipboard cp;	
		
		/**
		 * A missing system clipboard reports error 4.
		 */
		PortP () {
			error = 0;
			cp = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (cp==null) {
				rerror (4);		// El default
				return;			// No sigo porque no es posible
			}
		}
		public void Bajar () {
			StringSelection ss = new StringSelection (s.toString());
			// The selection is registered as its own owner.
			cp.setContents (ss,ss);
			sl = null;
			s = null; 		// Libera mientras se cierra pero en esta programacion no importa tanto
		}
	}	
	
}
