/*
 * Loads a file with a fixed binary layout into memory and lets the user display, print or search
 * it from a small Swing window. main builds the window and runs ParmSis.Inicio, then Inicio reads
 * any file named on the command line and starts the EspEvento polling thread. actionPerformed only
 * sets volatile flags; the poller picks them up once a second and does the slow work, such as
 * printing with Impresion, display with Desplegar, the file chooser and the help and search
 * dialogs. The loaded arrays are therefore shared by both threads, and display, print and search
 * are refused until LeerArchivo has set HayLis.
 */
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Listado implements ActionListener {
	static JPanel Pantalla;
	static JFrame Ventana;
	static String NomLis;
	/**
	 * Set by actionPerformed on the Swing thread, then read and cleared by EspEvento, so they are
	 * volatile. HayLis turns true only after a whole file has been read and closed.
	 */
	volatile boolean HayErr,HayLis,HaySA,HayDesp,HayImp,HayBuscar,HayAyuda;
	JButton BBusc,BDesp,BImp,BNuevo,BFin,BAyuda;
	JPanel Botones,Nombre;
	JLabel JLNom;
	JTextField JTNom,JTEst;
	FileInputStream SLC;
	/**
	 * BufImp holds the 42-byte header, InfF a block of BufImp[33]*51 bytes, and InfImp the
	 * TotInf-byte record stream that FormarNumBD scans.
	 */
	byte[] BufImp,InfF,InfImp;
	int TotPag,TotIma,TotInf;
	/**
	 * One entry per page: ApPag holds the 4-byte value read for the page, and NumBD holds the
	 * page's count of search matches, capped at 99.
	 */
	int[] ApPag,NumBD;
	boolean[] SeImp;
	IMA[] VIma;

	EspEvento EE;
	String StrSelOp,PalBusc;
	/**
	 * Search pattern bytes built by CambiaPB; only the first lpb bytes are valid, and CompSis
	 * reads them.
	 */
	byte[] cpb;
	int lpb;

	/**
	 * TipoSis and TipoRE pick the search mode and are cleared after each search dialog. HayCod9 is
	 * set when marker 9 appears where 8 was expected, which means a color table follows.
	 */
	boolean TipoSis,TipoRE,HayCod9;
	Color[] TColor;

	public static void main(String args[]) {
		if(args==null)
			NomLis=null;
		else if(args.length==0)
			NomLis=null;
		else if(args[0]==null)
			NomLis=null;
		else
			NomLis=args[0];
		// The constructor creates the static Pantalla, so it must run before setContentPane uses
		// it.
		Listado LS = new Listado();
		Ventana = new JFrame("Listado de Sisinf");
		Ventana.addWindowListener(new WindowAdapter()
			{public void windowClosing(WindowEvent e)
				{System.exit(0);}});
		Ventana.setContentPane(Pantalla);
		Ventana.pack();
		Ventana.setLocationRelativeTo(null);
		Ventana.setVisible(true);
		ParmSis PS = new ParmSis();
		PS.Inicio();
		LS.Inicio();
	}
	/**
	 * Handles the flagged actions in a fixed order on each pass: print, choose file, help, search,
	 * display. Because the search dialog sets HayDesp, the display branch in the same pass shows
	 * the result.
	 */
	static class EspEvento extends Thread {
		boolean EventoActivo;
		final Listado owner;
		public EspEvento(Listado owner) {
			super();
			this.owner = owner;
		}
		public void Inicio() {
			EventoActivo=true;
			start();
		}
		/**
		 * Interrupting cuts the one-second sleep short, and join makes sure the loop has stopped
		 * before the caller goes on to exit.
		 */
		public void Fin() {
			EventoActivo=false;
			interrupt();
			try {join();}
			catch(InterruptedException e) {}
		}
		public void run() {
			while(EventoActivo) {
				try {Thread.sleep(1000);}
				catch(InterruptedException e) {}
				if(owner.HayImp) {
					owner.JTEst.setText("Estado: Imprimiendo Listado.");
					// Printing runs on this thread, not the Swing thread, so the window keeps
					// repainting, but no other flag is handled until it returns.
					Impresion IMP = new Impresion(owner.BufImp,owner.InfF,
							owner.ApPag,owner.SeImp,owner.TotPag,owner.VIma,
							owner.TotIma,owner.InfImp,owner.TColor);
					IMP.Imprimir();
					IMP=null;
					owner.HayImp=false;
					owner.JTEst.setText(owner.StrSelOp); }
				if(owner.HaySA) {
					owner.LeerArchivo(true);
					owner.HaySA=false; }
				if(owner.HayAyuda) {
					JDialog JD= new JDialog(Ventana,"Ayuda este programa",true);
					String Str = "<html><body><h2><center><font color=blue>"+
							"Programa  Listado  Sisinf  V1.1</font></center>"+
							"</h2><p>Este programa sirve para desplegar o "+
							"imprimir un archivo de <font color=blue>correo "+
							"de Sisinf.</font></p><br><p>Si el archivo no se"+
							" ha seleccionado de <font color=red>Nuevo</font>"+
							".</p><br><p>Luego puede verlo en pantalla con "+
							"<font color=red>Desplegar</font> o bien de "+
							"<font color=red>Imprimir</font> para que salga "+
							"<br>en la impresora predeterminada de su PC."+
							"</p><br><p><font color=red>Buscar</font> es un "+
							"caso especial de desplegar en que se buscara por"+
							" una palabra.<br>El método es buscar dentro del"+
							" texto del listado por igual a la palabra"+
							"<br>especificada o bien buscar usando los tipos "+
							"indicados.</p><br><p>El menú de desplegar tiene "+
							"diferentes opciones y <font color=blue>las teclas"+
							" a usar</font>. Si una no<br>aplica aparece "+
							"sombreada. Se permite cambiar el tamaño, imprimir"+
							" solo<br>determinadas páginas con Listar, pasar "+
							"al clipboard o portapapeles,<br> navegar solo por"+
							" las páginas que contienen la palabra buscada..."+
							"</p></body></html>";
					JLabel JL = new JLabel(Str);
					JPanel JP = new JPanel();
					JP.add(JL);
					JD.setContentPane(JP);
					JD.pack();
					JD.setLocationRelativeTo(Ventana);
					JD.setVisible(true);
					owner.HayAyuda=false; }
				if(owner.HayBuscar) {
					// The dialog is modal, so setVisible below blocks this thread until it closes.
					// If it is closed without Aceptar, PalBusc keeps its earlier value (empty
					// after any display), and the search is dropped.
					JDialog JD= new JDialog(Ventana,"Desplegar y Buscar",true);
					JLabel JL = new JLabel("Especifique la palabra a buscar"+
							" en el desplegado:");
					JPanel JP = new JPanel(new GridLayout(4,1));
					JTextField JT = new JTextField(30);
					JPanel JPB = new JPanel();
					JPB.setLayout(new BoxLayout(JPB,BoxLayout.X_AXIS));
					JButton JB = new JButton("Aceptar");
					JPanel JPX = new JPanel();
					JPX.setLayout(new BoxLayout(JPX,BoxLayout.X_AXIS));
					JCheckBox JCB1 = new JCheckBox("Tipo Sisinf");
					JCheckBox JCB2 = new JCheckBox("Tipo Regular expression");
					ButtonGroup BG = new ButtonGroup();
					BG.add(JCB1);
					BG.add(JCB2);
					JB.addActionListener(new ActionListener() {
 					public void actionPerformed(ActionEvent e) {
						String res = JT.getText();
						if(res!=null)
							owner.PalBusc=res.trim();
						// Both boxes belong to one ButtonGroup, so at most one mode is set. With
						// neither, FormarNumBD does a plain substring search.
						if(JCB1.isSelected())
							owner.TipoSis=true;
						if(JCB2.isSelected())
							owner.TipoRE=true;
						owner.HayDesp=true;
						JD.dispose(); }});
					JPB.add(Box.createGlue());
					JPB.add(JB);
					JPB.add(Box.createGlue());
					JPX.add(Box.createGlue());
					JPX.add(JCB1);
					JPX.add(Box.createGlue());
					JPX.add(JCB2);
					JPX.add(Box.createGlue());
					JP.add(JL);
					JP.add(JT);
					JP.add(JPX);
					JP.add(JPB);
					JD.setContentPane(JP);
					JD.pack();
					JD.setLocationRelativeTo(Ventana);
					JD.setVisible(true);
					// For a non-empty word, Sisinf mode first translates it through CambiaPB, then
					// FormarNumBD marks and counts the matches; FormarNumBD itself clears HayDesp
					// if a regular expression does not compile.
					if(owner.PalBusc.length()>0) {
						if(owner.TipoSis)
							owner.CambiaPB();
						owner.FormarNumBD(); }
					else
						owner.HayDesp=false;
					owner.HayBuscar=false;
					owner.TipoRE=owner.TipoSis=false; }
				if(owner.HayDesp) {
					owner.JTEst.setText("Estado: Desplegar Listado.");
					Ventana.setVisible(false);
					Desplegar DS = new Desplegar(owner.BufImp,owner.InfF,
							owner.ApPag,owner.SeImp,owner.TotPag,owner.VIma,
							owner.TotIma,owner.InfImp,owner.PalBusc,
							owner.NumBD,owner.TColor);
					// Polls Termina once a second, and the main window stays hidden until the
					// display ends.
					while(!DS.Termina())
						try {Thread.sleep(1000);}
						catch(InterruptedException e) {}
					DS=null;
					owner.HayDesp=false;
					Ventana.setVisible(true);
					owner.JTEst.setText(owner.StrSelOp);
					// Running FormarNumBD with an empty word clears the match bit 64 in every text
					// record, because the mask with 63 is applied without condition. NumBD is then
					// zeroed for the next display.
					owner.PalBusc = new String();
					owner.FormarNumBD();
					for(int i=0;i<owner.TotPag;i++)
						owner.NumBD[i]=0; }}
		}
	}
	/**
	 * Builds a vertical panel with the file name field and the status field, above a row of six
	 * buttons that all report to actionPerformed.
	 */
	public Listado() {
		Pantalla = new JPanel();
		Pantalla.setLayout(new BoxLayout(Pantalla,BoxLayout.Y_AXIS));
		Nombre = new JPanel();
		Nombre.setLayout(new BoxLayout(Nombre,BoxLayout.Y_AXIS));
		Nombre.setBorder(BorderFactory.createEmptyBorder());
		JLNom = new JLabel("Nombre del archivo a desplegar o imprimir:");
		Nombre.add(JLNom);
		Nombre.add(Box.createVerticalStrut(10));
		JTNom = new JTextField(10);
		if(NomLis!=null)
			JTNom.setText(NomLis);
		Nombre.add(JTNom);
		Nombre.add(Box.createVerticalStrut(10));
		JTEst = new JTextField(10);
		StrSelOp = new String("Seleccione la opción deseada:");
		JTEst.setText(StrSelOp);
		Nombre.add(JTEst);
		Botones = new JPanel();
		Botones.setLayout(new BoxLayout(Botones,BoxLayout.X_AXIS));
		Botones.setBorder(BorderFactory.createEmptyBorder());
		Botones.add(Box.createGlue());
		BDesp = new JButton("Desplegar");
		BDesp.setToolTipText("Desplegar en la pantalla el archivo");
		Botones.add(BDesp);
		BDesp.addActionListener(this);
		Botones.add(Box.createGlue());
		BImp = new JButton("Imprimir");
		BImp.setToolTipText("Imprimir el archivo en la impresora predeterminada");
		Botones.add(BImp);
		BImp.addActionListener(this);
		Botones.add(Box.createGlue());
		BBusc = new JButton("Buscar");
		BBusc.setToolTipText("Desplegar el archivo y buscar una palabra");
		Botones.add(BBusc);
		BBusc.addActionListener(this);
		Botones.add(Box.createGlue());
		BNuevo = new JButton("Nuevo");
		BNuevo.setToolTipText("Seleccionar otro archivo para desplegar o imprimir");
		Botones.add(BNuevo);
		BNuevo.addActionListener(this);
		Botones.add(Box.createGlue());
		BFin = new JButton("Fin");
		BFin.setToolTipText("Terminar este programa");
		Botones.add(BFin);
		BFin.addActionListener(this);
		Botones.add(Box.createGlue());
		BAyuda = new JButton("Ayuda");
		BAyuda.setToolTipText("Dar ayuda de este programa");
		Botones.add(BAyuda);
		BAyuda.addActionListener(this);
		Botones.add(Box.createGlue());
		Pantalla.add(Box.createVerticalStrut(20));
		Pantalla.add(Nombre);
		Pantalla.add(Box.createVerticalStrut(20));
		Pantalla.add(Botones);
		Pantalla.add(Box.createVerticalStrut(20));
		HayLis=false;
		EE=null;
		HaySA=false;
		HayDesp=false;
		HayImp=false;
		HayBuscar=false;
		HayAyuda=false;
		PalBusc = new String();
		TipoSis=false;
		TipoRE=false;
		HayCod9=false;
		TColor=null;
	}
	/**
	 * The command-line file is read before the poller starts, so no action can run during that
	 * read.
	 */
	void Inicio() {
		if(NomLis!=null)
			LeerArchivo(false);
		EE = new EspEvento(this);
		EE.Inicio();
	}
	/**
	 * Reads the file in order, with each section led by a one-byte marker from 1 to 8 that
	 * LeerSLC(int) checks. Any failure shows a dialog and returns with HayLis still false. With
	 * sel true, cancelling the chooser returns before anything is changed.
	 */
	void LeerArchivo(boolean sel) {
		byte[] Buf = new byte[100];
		File FS;
		if(sel) {
			JFileChooser FC = new JFileChooser();
			FC.setDialogTitle("Seleccione el archivo para desplegar o imprimir");
			FC.setFileFilter(new Filtro("slc"));
			int resp = FC.showOpenDialog(Ventana);
			if(resp!=JFileChooser.APPROVE_OPTION)
				return;
			FS=FC.getSelectedFile();
			NomLis=FS.getPath();
			JTNom.setText(NomLis); }
		else
			FS=new File(NomLis);
		try {SLC=new FileInputStream(FS);}
		catch(FileNotFoundException err) {
			Error(1,"Operacion: Abrir archivo",err.getMessage(),null);
			return; }
		// the color table marker belongs to each file, not to the previous one
		HayCod9=false;
		TColor=null;
		HayLis=false;
		if(LeerSLC(1)) return;
		BufImp = new byte[42];
		if(LeerSLC(BufImp,42)) return;
		// Counts are stored as base-100 digit pairs: bytes 12 and 34 give 12*100+34 = 1234 pages.
		TotPag = BufImp[34]*100+BufImp[35];
		TotIma = BufImp[36]*100+BufImp[37];
		TotInf = PasaInt(BufImp,38);
		if(LeerSLC(2)) return;
		// BufImp[33] is the number of 51-byte entries; 3 entries give 153 bytes.
		InfF = new byte[BufImp[33]*51];
		if(LeerSLC(InfF,BufImp[33]*51)) return;
		if(LeerSLC(3)) return;
		ApPag = new int[TotPag];
		NumBD = new int[TotPag];
		SeImp = new boolean[TotPag];
		// Each page entry takes 5 bytes: a 4-byte value read by PasaInt, then a flag byte where 1
		// sets SeImp.
		for(int i=0;i<TotPag;i++) {
			if(LeerSLC(Buf,5)) return;
			ApPag[i]=PasaInt(Buf,0);
			if(Buf[4]==1)
				SeImp[i]=true;
			else
				SeImp[i]=false;
			NumBD[i]=0; }
		if(LeerSLC(4)) return;
		InfImp = new byte[TotInf];
		// Reads in chunks of at most 1024 bytes: TotInf 2500 gives reads of 1024, 1024 and 452 at
		// offsets 0, 1024 and 2048.
		for(int i=0,STotInf=TotInf;STotInf>0;STotInf-=1024) {
			int ncl = 1024;
			if(ncl>STotInf)
				ncl=STotInf;
			if(LeerSLC(InfImp,i,ncl)) return;
			i+=ncl; }
		if(LeerSLC(5)) return;
		VIma = new IMA[TotIma];
		// Each image is marker 6, a 4-byte length, then the data, read in 1024-byte chunks into
		// the buffer of the new IMA.
		for(int i=0;i<TotIma;i++) {
			if(LeerSLC(6)) return;
			if(LeerSLC(Buf,4)) return;
			int LonIma = PasaInt(Buf,0);
			VIma[i]=new IMA(LonIma);
			byte[] InfIma = VIma[i].InfIMA();
			for(int j=0;LonIma>0;LonIma-=1024) {
				int ncl = 1024;
				if(ncl>LonIma)
					ncl=LonIma;
				if(LeerSLC(InfIma,j,ncl)) return;
				j+=ncl; }}
		if(LeerSLC(7)) return;
		// Five font names, each a length byte followed by that many bytes stored from Buf[1],
		// passed to ParmSis.PasaNomFont with their index and length.
		for(int i=0;i<5;i++) {
			if(LeerSLC(Buf,1)) return;
			if(LeerSLC(Buf,1,Buf[0])) return;
			ParmSis.PasaNomFont(i,Buf[0],Buf); }
		if(LeerSLC(8)) return;
		// A color table is a count byte followed by six bytes per color, where each channel is two
		// base-100 digits (2 and 55 give 255). The real marker 8 comes after it.
		if(HayCod9) {
			if(LeerSLC(Buf,1)) return;
			int ncrgb=Buf[0];
			TColor = new Color[ncrgb];
			for(int i=0;i<ncrgb;i++) {
				if(LeerSLC(Buf,6)) return;
				TColor[i]=new Color(Buf[0]*100+Buf[1],Buf[2]*100+Buf[3],
						Buf[4]*100+Buf[5]); }
			if(LeerSLC(8)) return; }
		try {SLC.close();}
		catch(IOException err) {
			Error(1,"Operacion: Cerrar archivo",err.getMessage(),null);
			return; }
		HayLis=true;
		SLC=null;
	}
	/**
	 * Reads one byte and compares it with the expected marker, returning true after showing an
	 * error. The first time 9 is found where 8 was expected, it sets HayCod9 and counts as
	 * success.
	 */
	boolean LeerSLC(int val) {
		int ind;
		try {ind=SLC.read();}
		catch(IOException err) {
			Error(1,"Operacion: Leer archivo",err.getMessage(),null);
			return true; }
		if(ind==-1) {
			Error(1,"Operacion: Leer archivo","EOF no esperado",null);
			return true; }
		if(ind!=val) {
			if(val==8&&ind==9&&!HayCod9) {
				HayCod9=true;
				return false; }
			Error(2,"No se encontro: "+val,
					"Se encontro: "+ind,
					null);
			return true; }
		return false;
	}
	/**
	 * Returns true on error. A read that returns fewer than lon bytes is reported as an unexpected
	 * EOF.
	 */
	boolean LeerSLC(byte[] buf,int lon) {
		int ind;
		try {ind=SLC.read(buf,0,lon);}
		catch(IOException err) {
			Error(1,"Operacion: Leer archivo",err.getMessage(),null);
			return true; }
		if(ind!=lon) {
			Error(1,"Operacion: Leer archivo","EOF no esperado",null);
			return true; }
		return false;
	}
	boolean LeerSLC(byte[] buf,int pos,int lon) {
		int ind;
		try {ind=SLC.read(buf,pos,lon);}
		catch(IOException err) {
			Error(1,"Operacion: Leer archivo",err.getMessage(),null);
			return true; }
		if(ind!=lon) {
			Error(1,"Operacion: Leer archivo","EOF no esperado",null);
			return true; }
		return false;
	}
	/**
	 * Joins four base-100 digits, most significant first: 0, 1, 23, 45 give 12345.
	 */
	private int PasaInt(byte[] Inf,int Pos) {
		return 1000000*Inf[Pos]+10000*Inf[Pos+1]+100*Inf[Pos+2]+Inf[Pos+3];
	}
	/**
	 * Op is a 1-based index into Tit, and null lines are left out. The modal dialog blocks the
	 * calling thread until the user closes it.
	 */
	void Error(int Op,String Let0,String Let1,String Let2) {
		String [] Tit = {"Error en el archivo",
						"Error en encabezado de archivo",
						"Error de seleccion",
						"Error en información de archivo",
						"Error en buscar palabra" };
		HayErr=true;
		Vector LetV = new Vector();
		LetV.add(Let0);
		if(Let1!=null)
			LetV.add(Let1);
		if(Let2!=null)
			LetV.add(Let2);
		String[] LetS = new String[LetV.size()];
		LetS=(String[])(LetV.toArray(LetS));
		JOptionPane.showMessageDialog(Ventana,LetS,Tit[Op-1],
				JOptionPane.ERROR_MESSAGE);
	}
	/**
	 * Fin stops the poller before the exit. The other buttons only raise flags, and the ones that
	 * need a file raise an error dialog instead while HayLis is false.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==BFin) {
			EE.Fin();
			System.exit(0); }
		if(e.getSource()==BNuevo) {
			HaySA=true; return; }
		if(e.getSource()==BAyuda) {
			HayAyuda=true; return; }
		if(e.getSource()==BDesp) {
			if(HayLis)
				HayDesp=true;
			else
				Error(3,"No hay archivo a desplegar",null,null);
			return; }
		if(e.getSource()==BImp) {
			if(HayLis)
				HayImp=true;
			else
				Error(3,"No hay archivo a imprimir",null,null);
			return; }
		if(e.getSource()==BBusc) {
			if(HayLis)
				HayBuscar=true;
			else
				Error(3,"No hay archivo a desplegar",null,null);
			return; }
	}
	/**
	 * Walks InfImp as a stream of records, each starting with a type byte, and skips each type's
	 * fixed payload. Type 1 starts a new page, type 5 text records are tested against PalBusc, and
	 * an unknown type stops the walk with error 4. A regular expression that does not compile
	 * shows error 5 and clears both the word and the display request.
	 */
	void FormarNumBD() {
		int Pag=-1,ApI=0;
		if(TipoRE) try {Pattern.compile(PalBusc);}
		catch(PatternSyntaxException pse) {
			Error(5,"Regular expression mal especificada",
						pse.getDescription(),null);
			PalBusc=new String();
			HayDesp=false;
			return; }
		for(;ApI<TotInf;)
			switch(InfImp[ApI++]){
				case 1:
					Pag++;
					break;
				case 2:
				case 8:
					break;
				case 3:
					ApI++;
					break;
				case 4:
					ApI++;
					break;
				case 5:
					// Skips three bytes, then clears bit 64 in the flag byte left by an earlier
					// search. After that come a length byte ncar and ncar bytes of text. A match
					// adds 64 back and counts toward the current page.
					ApI+=3; InfImp[ApI++] &= 63;
					int ncar = InfImp[ApI++];
					boolean Igual;
					if(PalBusc.length()>0) {
						String texto = new String(InfImp,ApI,ncar);
						Igual=false;
						if(TipoSis==false&&TipoRE==false&&
								texto.indexOf(PalBusc)!=-1)
							Igual=true;
						if(TipoSis==true&&CompSis(texto))
							Igual=true;
						if(TipoRE==true&&texto.matches(PalBusc))
							Igual=true;
						if(Igual) {
							InfImp[ApI-2]+=64;
							if(NumBD[Pag]<99)
								NumBD[Pag]++; }}
					ApI+=ncar;
					break;
				case 6:
					ApI+=4;
					break;
				case 7:
					ApI+=3;
					break;
				case 9:
					ApI+=13;
					break;
				case 10:
					ApI++;
					break;
				case 11:
					// Type 11 is a count byte followed by that many 4-byte items, so a count of 3
					// skips 12 bytes.
					ncar = InfImp[ApI++];
					ApI+=ncar*4;
					break;
				case 20:
					ApI+=10;
					break;
				case 21:
					ApI+=10;
					break;
				case 22:
					ApI+=13;
					break;
				case 23:
					ApI+=10;
					break;
				default:
					Error(4,"Proceso de buscar palabra",
							"Información inválida",null);
					return; }
	}
	/**
	 * Upper-cases the word and copies it into cpb, turning '/' escapes into codes: "/$" becomes a
	 * space, "/?" 1, "/@" 2, "/#" 3, and "//" a slash. A '/' before any other character is
	 * dropped, and a trailing '/' ends the copy. For example "a/#b" gives 'A', 3, 'B' with lpb 3.
	 */
	void CambiaPB() {
		// '/' followed by one of tabe is replaced by the matching code of tabr
		byte tabe[] = { '$','?','@','#','/' };
		byte tabr[] = { ' ',1,2,3,'/' };
		byte[] cpbx = PalBusc.toUpperCase().getBytes();
		int i,j,lpbx=cpbx.length;
		cpb = new byte[lpbx];
		lpb=0;
		for(i=0;i<lpbx;i++)
			if(cpbx[i]=='/') {
				if(i+1==lpbx)
					return;
				for(j=0;j<tabe.length;j++)
					if(cpbx[i+1]==tabe[j]) {
						cpb[lpb++]=tabr[j];
						i++;
						break; }}
			else
				cpb[lpb++]=cpbx[i];
	}
	/**
	 * Pads the upper-cased text with a space at each end, then tries the pattern at every start. A
	 * pattern byte matches if it is equal, or if it is code 1 facing a non-space, code 2 facing a
	 * non-digit, or code 3 facing a digit. So "/$/#/#/$" (space, 3, 3, space) matches "X 42 Y"
	 * through " 42 ", and the padding lets a word match at the very start or end.
	 */
	boolean CompSis(String texto) {
		if(lpb==0)
			return false;
		byte[] ctexto = (" "+texto.toUpperCase()+" ").getBytes();
		int at,ap,atp,ltexto=ctexto.length;
		if(ltexto<lpb)
			return false;
		for(at=0;at<ltexto;at++) {
			if(at+lpb>ltexto)
				return false;
			boolean igual = true;
			for(ap=0;ap<lpb;ap++) {
				atp=at+ap;
				boolean num;
				if(ctexto[atp]>='0'&&ctexto[atp]<='9')
					num=true;
				else
					num=false;
				if(cpb[ap]!=ctexto[atp]&&(cpb[ap]!=1||
						ctexto[atp]==' ')&&(cpb[ap]!=2||num)&&
						(cpb[ap]!=3||!num)) {
					igual=false;
					break; }}
			if(igual)
				return true; }
		return false;
	}
}
