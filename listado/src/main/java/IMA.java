/*
 * Interprets a byte-coded picture description held in InfIma and shows it as a Swing component, or
 * draws it onto a print Graphics2D. EjecutaIMA walks the opcodes and builds either a chart through
 * GrEstad (E) or a composed figure through GrFormar (F). The result goes to ImaD when displaying
 * or to ImaI when printing, chosen by the shared Desplegar flag. DimIMA and ImprimeIMA must run
 * EjecutaIMA before CalculaDimensiones, which reads that image to fit, centre or scroll it.
 * Hot-spot marks (MAR) gathered while parsing are kept in Marca with the count TotMar. Mouse
 * handlers hit-test them, show their labels, zoom and track a selection rectangle.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.Timer;

/** Archivo de imagen nativo. */
class IMA extends JComponent implements AdjustmentListener {
	
	/**
	 * Encoded description; the opcode stream starts at offset 10 and is read up to LonIma.
	 */
	public byte[] InfIma;
	public int LonIma;
	/**
	 * Kind of the first header seen: 0 none yet, 1 chart, 2 drawn figure, 3 figure over a decoded
	 * image. Later headers never overwrite it.
	 */
	private int PI;
	private boolean IndEA,IndER;
	/**
	 * Placement of the image inside the component, with offset and drawn size; the d set is for
	 * display and the i set for printing.
	 */
	private int xd,yd,wd,hd,xi,yi,wi,hi;
	private boolean dura,iura;
	/**
	 * Scale applied to the image (1 when unscaled); mouse positions are divided by fd to get image
	 * pixels.
	 */
	private double fd,fi;
	/**
	 * Image-to-component transform for painting marks, null when there is no offset and no
	 * scaling.
	 */
	private AffineTransform aft;
	/**
	 * Display mode mapped from IndAC: 0 plain, 1 scrollbars, 2 zoom on click, 3 zoom plus a
	 * tracking rectangle.
	 */
	private int tpdsp;
	private boolean Desplegar;
	private Rectangle r_a;
  public Image ImaD,ImaI;
    
	/**
	 * Chart builder and figure builder; opcodes that use them dereference them, so a header opcode
	 * must come first.
	 */
	private GrEstad E; private GrFormar F;
	/**
	 * Where a finished chart is placed inside the figure when both exist.
	 */
	private int ptx,pty;
  private GrColor color; private GrLinea linea;
  
  private int TpIma;
// Soporte Marcas
  private boolean ConMarcas;
  /**
   * Must equal Marca.size(); every add and remove below updates it as well.
   */
  public int TotMar;
  public Vector Marca;
  /**
   * Index in Marca of the mark under the pointer, or -1.
   */
  private int MarAct;
  private Font fnt;
  private FontRenderContext frc;
  private Cursor cur[];
  /**
   * mx,my are pointer coordinates in image pixels; msx,msy are the raw component coordinates.
   */
  private int mx,my,msx,msy;
  private boolean MImagen;
  private boolean MB1,MB2;
  /**
   * Once set, most mouse handlers return at once; no shown code clears it.
   */
  private boolean stopm;
  private Tiempo t_et, t_ma;
  /**
   * Seconds before the mark timer fires; zero means no timer is started.
   */
  private int tmpm;
  private boolean miz;
// Soporte Scroll
  private boolean scrv,scrh;
  /**
   * Scrollbar thickness in pixels, taken from the space left for the image.
   */
  private int tmscr=18;
  private int scrx,scry;
  private JScrollBar scv,sch;
// Soporte Zoom
  private Zoom zoom[];
  /**
   * totz indexes the top of the zoom stack, -1 when it is empty.
   */
  private int maxz=21, totz;
  /**
   * Percentage from PorAce, used for the rectangle size and passed to each Zoom level.
   */
  private int Par;
// Recuadro
  private int xra,yra,wra,hra;
  private int xri,yri,wri,hri;
  
  /**
   * Keeps the caller's array reference as it is and does not copy it.
   */
  public IMA(int LonIma, byte[] InfIma) {
    this();
    this.LonIma = LonIma; this.InfIma = InfIma;
  }
  public IMA(int LonIMA) {
    this(); this.LonIma=LonIMA; InfIma=new byte[LonIMA];
  }
  /**
   * Starts empty, with no description and no images, and hooks up the mouse listeners before any
   * content exists.
   */
  public IMA() {
    setLayout(null);
    setDoubleBuffered(true);
    setOpaque(true); stopm=false;
    t_et=null; t_ma=null; tmpm=0;
    cur=new Cursor[2];
    cur[0]=new Cursor(Cursor.DEFAULT_CURSOR);
    cur[1]=new Cursor(Cursor.HAND_CURSOR);
  	    LonIma=0; InfIma=null;
  	    ImaD=null; ImaI=null; E=null; F=null; hd=0; wd=0; yd=0; xd=0;
        iura=false; dura=false;
    TotMar=0; tpdsp=0; totz=-1;
    Marca=new Vector(); MarAct=-1;
    addMouseListener(new xMouseCm(this));
    addMouseMotionListener(new xMouseMv(this));
    setFocusable(true);
    color=new GrColor(); linea=new GrLinea();
    fnt=new Font("Arial", Font.PLAIN, 10);
    PI=0; aft=null; TpIma=0;
	}

  
  
  
  
  /**
   * Replaces the buffer only; the existing E and images stay until EjecutaIMA runs again.
   */
  void PonerIMA(byte[] InfIma, int LonIma) {
    this.InfIma=InfIma; this.LonIma=LonIma;
  }
  int LonIMA() { return LonIma; }
  byte[] InfIMA() { return InfIma; }
  
	/**
	 * Reads an opcode byte, then exactly that opcode's operands, moving ApI forward; an opcode
	 * with no case consumes only itself. Marks are cleared first, so each run rebuilds them.
	 */
	public void EjecutaIMA(int wgi, int hgi, int clf, int opci) {
		int ncar,opc,x,y,ColSerie,EfeSerie;
		int oper,ApI=10;
		int TipoEst=0;
		String Titulo=null,Subtitulo=null,LetX=null,LetY=null;
		int W=0,H=0;
		boolean ColFndDef=false;
		int NcF=15,NcS=7,NcE=0,NcST=0,NcT=0,NcL=0;
		String EtiqSerie=null; ColSerie=0; EfeSerie=0;
		String EtiqDato=null; double Dato=0.0; int MarcaDato=0, EfeDato=0, ColDato=0;
		int e,ce;
		boolean SigNeg=false;
		color.Ajusta(opci);
		Marca.clear(); TotMar=0;
		while(ApI<LonIma) { oper=InfIma[ApI++] & 0Xff;
			switch(oper) {
				case 10: // 0xa
					if(PI==0) PI=1;
					// Strings are stored as a one-byte length followed by the bytes, decoded with
					// the platform charset. A zero length leaves the variable as it was.
					TipoEst=InfIma[ApI++];
					ncar=InfIma[ApI++];
					if(ncar!=0) {
						Titulo=new String(InfIma,ApI,ncar);
						ApI+=ncar;
					}
					ncar=InfIma[ApI++];
					if(ncar!=0) {
						Subtitulo=new String(InfIma,ApI,ncar);
						ApI+=ncar;
					}
					ncar=InfIma[ApI++];
					if(ncar!=0) {
						LetX=new String(InfIma,ApI,ncar);
						ApI+=ncar;
					}
					ncar=InfIma[ApI++];
					if(ncar!=0) {
						LetY=new String(InfIma,ApI,ncar);
						ApI+=ncar;
					}
					// Creates the chart builder sized to the target area (wgi x hgi).
					E=new GrEstad(TipoEst,wgi,hgi,Titulo,Subtitulo,LetY,LetX,color,linea);
					break;
				case 11: // 0xb
					// Two-byte numbers are first*100 + second; for example, bytes 3 and 45 give
					// 345.
					ptx=InfIma[ApI++]*100 + InfIma[ApI++]; pty=InfIma[ApI++]*100 + InfIma[ApI++];
					int w=InfIma[ApI++]*100 + InfIma[ApI++], h=InfIma[ApI++]*100 + InfIma[ApI++];
					E.BMedidas(w,h);
					break;
				case 12: // 0xc
			    opc=InfIma[ApI++];
			    switch(opc) {
			    	case 1: E.BSeries(true); break;
			    	case 2: E.BSeries(false); break;
			    	case 3: E.BValor(true); break;
			    	case 4: E.BValor(false); break;
			    	case 5: E.BLinDoble(false); break;
			    	case 6: E.BLinDoble(true); break;
			    	case 7: E.BDim(0); break;
			    	case 8: E.BDim(1); break;
			    	case 9: E.BDim(2); break;
			    	case 10: E.BTiempo(true); break;
			    }
					break;
				case 13: // 0xd
					ColFndDef=true;
					NcF=InfIma[ApI++];
					// Colour 16 means use the caller's background clf.
					if(NcF==16) NcF=clf;
					E.BColor(NcF);
					break;
				case 14: // 0xe
					ColFndDef=true;
					NcF=InfIma[ApI++];
					if(NcF==16) NcF=clf;
					NcL=InfIma[ApI++]; NcS=InfIma[ApI++]; NcT=InfIma[ApI++];
					NcST=InfIma[ApI++]; NcE=InfIma[ApI++];
					E.BColores(NcF,NcL,NcS,NcT,NcST,NcE);
					break;
				case 15: // 0xf
					ncar=InfIma[ApI++];
					if(ncar!=0) {
						EtiqSerie=new String(InfIma,ApI,ncar);
						ApI+=ncar;
					}
					ColSerie=InfIma[ApI++];
					EfeSerie=InfIma[ApI++];
					E.Serie(EtiqSerie,ColSerie,EfeSerie);
					break;
				case 16: // 0x10
					SigNeg=false;
					if(InfIma[ApI++]==1) SigNeg=true;
					// Twelve base-100 digits from 1e14 down to 1e-8; bytes 1, 23 and 50 at the
					// 1e2, 1 and 1e-2 places with all others 0 give 123.5.
					Dato=InfIma[ApI++] * 1e14 + InfIma[ApI++] * 1e12 + InfIma[ApI++] * 1e10 + InfIma[ApI++] * 1e8 +
							 InfIma[ApI++] * 1e6 + InfIma[ApI++] * 1e4 + InfIma[ApI++] * 1e2 + InfIma[ApI++] +
							 InfIma[ApI++] * 1e-2 + InfIma[ApI++] * 1e-4 + InfIma[ApI++] * 1e-6 + InfIma[ApI++] * 1e-8;
					if(SigNeg) Dato=-Dato;
					ncar=InfIma[ApI++];
					if(ncar!=0) {
						EtiqDato=new String(InfIma,ApI,ncar);
						ApI+=ncar;
					}
					ColDato=InfIma[ApI++];
					EfeDato=InfIma[ApI++];
					MarcaDato=InfIma[ApI++]*100 + InfIma[ApI++];
					E.Dato(EtiqDato,Dato,ColDato,EfeDato,MarcaDato);
					break;
				case 17: // 0x11
					// Ends the chart; background clf is used when no colour opcode came earlier.
					// Either the chart becomes the whole image, or it is pasted into F at ptx,pty.
					if(!ColFndDef) E.BColor(clf);
		 			color.Ajusta(opci);
		 			if(PI==1) { if(Desplegar) ImaD=E.Construye(); else ImaI=E.Construye(); }
		 			else { Image imt=E.Construye(); F.Imagen(imt,ptx,pty); }
          // Adds a mark for every chart datum that carries a mark number.
          CreaMarcasGrafica();
          break;
				case 20: // 0x14
					if(PI==0) PI=2;
					w=InfIma[ApI++]*100 + InfIma[ApI++]; h=InfIma[ApI++]*100 + InfIma[ApI++];
					int c=InfIma[ApI++];
					if(c==16) c=clf;
					F=new GrFormar(w,h,c,color,linea);
					break;
				case 21: // 0x15
					// Vertical values go through F.Iy, while x and widths are used as given.
					x=InfIma[ApI++]*100 + InfIma[ApI++]; y=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					w=InfIma[ApI++]*100 + InfIma[ApI++]; h=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					c=InfIma[ApI++]; e=InfIma[ApI++]; ce=InfIma[ApI++]; opc=InfIma[ApI++];
					F.Linea(x,y,w,h,c,e,ce,opc);
					break;
				case 22: // 0x16
					// A triangle; nm nonzero also records a clickable mark of kind 14 with the
					// same vertices.
					int xp[]=new int[3];
					int yp[]=new int[3];
					xp[0]=InfIma[ApI++]*100 + InfIma[ApI++];
					yp[0]=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					xp[1]=InfIma[ApI++]*100 + InfIma[ApI++];
					yp[1]=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					xp[2]=InfIma[ApI++]*100 + InfIma[ApI++];
					yp[2]=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					int cl,ef,cf,nm;
					cl=InfIma[ApI++]; ef=InfIma[ApI++]; cf=InfIma[ApI++];
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					F.Polygono(xp,yp,3,cl,ef,cf,false);
					if(nm!=0) { Marca.add(new MAR(nm,14,xp,yp)); TotMar++; }
					break;
				case 23: // 0x17
					xp=new int[4];
					yp=new int[4];
					xp[0]=InfIma[ApI++]*100 + InfIma[ApI++];
					yp[0]=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					w=InfIma[ApI++]*100 + InfIma[ApI++]; h=InfIma[ApI++]*100 + InfIma[ApI++];
					// Corners are built clockwise from the origin; x=10 with w=20 gives xs 10, 30,
					// 30, 10. Height passes through F.Ih.
					xp[1]=xp[0] + w; yp[1]=yp[0];
					xp[2]=xp[1]; yp[2]=yp[0] + F.Ih(h);
					xp[3]=xp[0]; yp[3]=yp[2];
					cl=InfIma[ApI++]; ef=InfIma[ApI++]; cf=InfIma[ApI++];
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					F.Polygono(xp,yp,4,cl,ef,cf,true);
					if(nm!=0) { Marca.add(new MAR(nm,12,xp,yp)); TotMar++; }
					break;
				case 24: // 0x18
					x=InfIma[ApI++]*100 + InfIma[ApI++];
					y=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					int r=InfIma[ApI++]*100 + InfIma[ApI++];
					int ai=InfIma[ApI++]*100 + InfIma[ApI++];
					int af=InfIma[ApI++]*100 + InfIma[ApI++];
					cl=InfIma[ApI++]; ef=InfIma[ApI++]; cf=InfIma[ApI++];
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					// Converts centre and radius to a bounding box: centre 100 with r=20 gives box
					// origin 80 and size 40.
					x-=r; y-=r;
					F.Arco(x,y,r+r,r+r,ai,af,cl,ef,cf);
					if(nm!=0) { Marca.add(new MAR(nm, (double)x, (double)y, (double)(r+r), (double)(r+r), (double)ai, (double)af)); TotMar++; }
					break;
				case 25: // 0x19
					x=InfIma[ApI++]*100 + InfIma[ApI++];
					y=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					int r1=InfIma[ApI++]*100 + InfIma[ApI++];
					int r2=InfIma[ApI++]*100 + InfIma[ApI++];
					ai=InfIma[ApI++]*100 + InfIma[ApI++];
					af=InfIma[ApI++]*100 + InfIma[ApI++];
					cl=InfIma[ApI++]; ef=InfIma[ApI++]; cf=InfIma[ApI++];
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					// An ellipse arc with separate horizontal and vertical radii, handled like the
					// circle case.
					x-=r1; y-=r2;
					F.Arco(x,y,r1+r1,r2+r2,ai,af,cl,ef,cf);
					if(nm!=0) { Marca.add(new MAR(nm, (double)x, (double)y, (double)(r1+r1), (double)(r2+r2), (double)ai, (double)af)); TotMar++; }
					break;
				case 26: // 0x1a
					String s=null;
					x=InfIma[ApI++]*100 + InfIma[ApI++]; y=F.Iy(InfIma[ApI++]*100 + InfIma[ApI++]);
					int j=InfIma[ApI++]; c=InfIma[ApI++];
					if(c!=0) {
						s=new String(InfIma,ApI,c);
						ApI+=c;
					}
					int nf=InfIma[ApI++]; h=InfIma[ApI++]; w=InfIma[ApI++]*100 + InfIma[ApI++];
					int cf2=InfIma[ApI++], cl2=InfIma[ApI++], ef2=InfIma[ApI++], cs=InfIma[ApI++];
					F.Texto(x,y,j,s,nf,h,w,cf2,cl2,ef2,cs);
					break;
				case 27: // 0x1b
					F.InvEje(InfIma[ApI++]);
					break;
				case 28: // 0x1c
					opc=InfIma[ApI++]; x=InfIma[ApI++]; y=InfIma[ApI++];
					F.OpcionFiguras(opc,y,x);
					break;
				case 50: // 0x32
					if(PI==0) PI=3;
					TpIma=InfIma[ApI++];
					// Four-byte length, for example bytes 0, 1, 50, 0 give 10000 + 5000 = 15000.
					// The image bytes follow inline and are skipped after decoding.
					int li=InfIma[ApI++]*1000000 + InfIma[ApI++]*10000 + InfIma[ApI++]*100 + InfIma[ApI++];
					Image imt=ImagenTemporal(ApI,li);
					ApI+=li;
					F=new GrFormar(imt,color,linea);
					break;
				case 51: // 0x33
					int to=InfIma[ApI++];
					x=InfIma[ApI++]*100 + InfIma[ApI++]; y=InfIma[ApI++]*100 + InfIma[ApI++];
					w=InfIma[ApI++]*100 + InfIma[ApI++]; h=InfIma[ApI++]*100 + InfIma[ApI++];
					// Flag to==1 overrides the colour with 17.
					c=InfIma[ApI++]; if(to==1) c=17;
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					TpIma=InfIma[ApI++];
					li=InfIma[ApI++]*1000000 + InfIma[ApI++]*10000 + InfIma[ApI++]*100 + InfIma[ApI++];
					imt=ImagenTemporal(ApI,li);
					ApI+=li;
					F.Imagen(imt,x,y,w,h,c);
					if(nm!=0) { Marca.add(new MAR(nm, x, y, w, h)); TotMar++; }
					break;
				case 52: // 0x34
					x=InfIma[ApI++]*100 + InfIma[ApI++]; y=InfIma[ApI++]*100 + InfIma[ApI++];
					w=InfIma[ApI++]*100 + InfIma[ApI++]; h=InfIma[ApI++]*100 + InfIma[ApI++];
					F.CortaImagen(x,y,w,h);
					// After cropping, drops the marks that no longer fit in the kept area.
					EliminaMarcas(x,y,w,h);
					break;
				case 53: // 0x35
					F.Rotacion(InfIma[ApI++]);
					break;
				case 54: // 0x36
					// Operand bytes read past without being used.
					ApI+=2;
					break;
				case 60: // 0x3c
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					int tp=InfIma[ApI++], tm=InfIma[ApI++];
					cf=InfIma[ApI++]; cl=InfIma[ApI++];
					int px=InfIma[ApI++]*100 + InfIma[ApI++],py=InfIma[ApI++]*100 + InfIma[ApI++];
					Marca.add(new MAR(nm,tp,cl,cf,px,py,tm));
					TotMar++;
					break;
				case 61: // 0x3d
					ApI+=10;
					break;
				case 62: // 0x3e
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					// Label for an existing mark; seven trailing bytes are skipped unread.
					ncar=InfIma[ApI++]; s=new String(InfIma,ApI,ncar);
					ApI+=ncar+7;
					PonOpcionMarca(nm,s);
					break;
				case 63: // 0x3f
					nm=InfIma[ApI++]*100 + InfIma[ApI++];
					// Only while printing are marks handed to F to be drawn into the image.
					if(!Desplegar) F.IncluirMarca(nm,this);
					break;
				case 64: // 0x40
					if(!Desplegar) F.IncluirMarca(this);
					break;
				case 65: // 0x41
					// Skips two bytes plus an embedded block whose four-byte length follows.
					ApI+=2;
					int l=InfIma[ApI++]*1000000 + InfIma[ApI++]*10000 + InfIma[ApI++]*100 + InfIma[ApI++];
					ApI+=l;
					break;
			}
		}
		// A figure, if one was built, replaces whatever chart image was stored earlier in this
		// run.
		if(F!=null) { if(Desplegar) ImaD=F.Construye(); else ImaI=F.Construye(); }
	}
	/**
	 * Writes li bytes starting at ap to a temporary file whose suffix follows TpIma (2, 3 or
	 * anything else), then decodes it with ImageIO. Returns null on any I/O failure, and
	 * ImageIO.read itself gives null for formats it can't read.
	 */
	private Image ImagenTemporal(int ap, int li) {
		File f;
		try {
			switch(TpIma) {
			case 2: // PNG
				f=File.createTempFile("TMP","PNG");
				break;
			case 3: // GIF
				f=File.createTempFile("TMP","GIF");
				break;
			default:
				f=File.createTempFile("TMP","JPG");
				break;
			}
		} catch(IOException io) { return null; }
		FileImageOutputStream os;
		try { os=new FileImageOutputStream(f); } catch(IOException ioe) { return null; }
		try { os.write(InfIma,ap,li); } catch(IOException ioe) { return null; }
		try { os.close(); } catch(IOException ioe) { return null; }
		BufferedImage bi;
		try { bi=ImageIO.read(f); } catch(IOException ioe) { f.delete(); return null; }
		f.delete(); return bi;
	}
	
	/**
	 * Sets up on-screen display, mapping IndAC to tpdsp. The description is parsed again only when
	 * there is no chart yet or E.Compara asks for it, and then the image is placed.
	 */
	public void DimIMA(int PX, int PY, int DX, int DY,
	                   boolean IndEA, boolean IndER, int IndAC, int PorAce, int CF, boolean EsVSMAR) {
	 Par=PorAce;
	 switch(IndAC) {
	 	case 0: tpdsp=0; break;
	 	case 1: tpdsp=3; break;
	 	case 2: tpdsp=2; break;
	 	case 3: tpdsp=1; break;
	 	default: tpdsp=0; break;
	 }
	 // The zoom stack is reset only in the two zoom modes.
	 if(tpdsp==2 || tpdsp==3) { zoom=new Zoom[maxz]; totz=-1; }
	 ConMarcas=EsVSMAR;
   this.IndEA=IndEA; this.IndER=IndER;
   r_a=new Rectangle(PX,PY,DX,DY);
   Desplegar=true;
   setBounds(PX,PY,DX,DY);
   boolean genera;
   if(E!=null) genera=E.Compara(DX,DY,CF,0); else genera=true;
   if(genera) {
   	// Dropping E makes the header opcode build a new chart at the new size.
   	if(E!=null) E=null;
   	EjecutaIMA(DX,DY,CF,0);
   }
   CalculaDimensiones(DX,DY);
  }
  
  /**
   * Computes where and at what scale the current image is drawn in a wa x ha area. Scroll mode
   * applies only on screen; printing always fits or centres.
   */
  private void CalculaDimensiones(int wa, int ha) {
	 int tpd=0;
	 if(Desplegar) {
  	if(tpdsp==0) tpd=0;
  	if(tpdsp==1) tpd=1;
  	if(tpdsp==2) tpd=0;
  	if(tpdsp==3) tpd=0;
	 }
   int wgi,hgi;
   if(Desplegar) { wgi=ImaD.getWidth(this); hgi=ImaD.getHeight(this); } else { wgi=ImaI.getWidth(this); hgi=ImaI.getHeight(this); }
   // Free space on each axis, negative when the image is larger.
   int vw=wa-wgi, vh=ha-hgi;
   boolean ura=false; double f=1;
   int xxd=0,yyd=0,wwd=0,hhd=0;
   if(tpd==1) { // Scroll
		// When one scrollbar takes tmscr pixels the other axis shrinks, which may call for the
		// second bar. With area 300x200 and image 400x150, vw=-100 gives a horizontal bar, ha
		// becomes 182 and vh=32, so no vertical bar is needed.
		if(sch!=null) remove(sch); if(scv!=null) remove(scv); scrv=false; scrh=false;
		if(vw>=0 && vh>=0) { scrv=false; scrh=false; }
		else if(vw<0) { scrh=true; ha-=tmscr; vh=ha-hgi;
										if(vh<0) { scrv=true; wa-=tmscr; vw=wa-wgi; }
									} else { scrv=true; wa-=tmscr; vw=wa-wgi;
										if(vw<0) { scrh=true; ha-=tmscr; vh=ha-hgi; }
									}
		// Value 0, visible amount equal to the viewport and maximum equal to the image size, so
		// the value is a pixel offset.
		if(scrh) { scrx=0; sch=new JScrollBar(JScrollBar.HORIZONTAL,0,wa,0,wgi);
							 sch.setBounds(0,ha,wa,tmscr); sch.addAdjustmentListener(this); add(sch); }
		if(scrv) { scry=0; scv=new JScrollBar(JScrollBar.VERTICAL,0,ha,0,hgi);
							 scv.setBounds(wa,0,tmscr,ha); scv.addAdjustmentListener(this); add(scv); }
	 }
	 if(tpd==0) {
	 	// Scales down when IndER is set and the image overflows, or up when IndEA is set and it is
	 	// smaller on both axes, fitting the axis with less slack. Area 400x300 with image 800x400
	 	// gives vw=-400 < vh=-100, so f=0.5, 400x200 and yyd=50.
	 	if((IndER && (vw<0 || vh<0)) || (IndEA && (vw>0 && vh>0))) { ura=true;
			if(vw<vh) { f=(double)wa/(double)wgi; xxd=0; wwd=wa; hhd=(int)((double)hgi*f); yyd=(ha-hhd)/2; } else
							  { f=(double)ha/(double)hgi; yyd=0; hhd=ha; wwd=(int)((double)wgi*f); xxd=(wa-wwd)/2; }
	 	} else { ura=false; xxd=vw/2; yyd=vh/2; wwd=wgi; hhd=hgi; }
	 }
 	if(Desplegar) { dura=ura; xd=xxd; yd=yyd; wd=wwd; hd=hhd; fd=f;
 		              // Translation first, then scale, so mark coordinates in image pixels end up
 		              // at component pixels.
 		              if(xd==0 && yd==0) { if(fd!=1) { aft=new AffineTransform(); aft.setToScale(fd,fd); } else aft=null; }
 		              else { aft=new AffineTransform(); aft.setToTranslation(xd,yd);
          						 if(fd!=1) { AffineTransform r=new AffineTransform(); r.setToScale(fd,fd); aft.concatenate(r); } }
 		              // Starts the rectangle's erase area at the whole image.
 		              xra=xd; yra=yd; wra=wd; hra=hd;
 		            } else { iura=ura; xi=xxd; yi=yyd; wi=wwd; hi=hhd; fi=f; }
  }

  /**
   * Draws the display image by mode, then the marks, then the mode-3 rectangle. The font render
   * context saved here is what PintaEtiqueta later uses to measure labels.
   */
  public void paintComponent(Graphics G) {
  	Graphics2D g=(Graphics2D)G;
  	frc=g.getFontRenderContext();
// Graficas
  	if(dura==true) g.drawImage(ImaD,xd,yd,wd,hd,this);
  	else switch(tpdsp) {
  		case 0: g.drawImage(ImaD,xd,yd,this); break;
	  	// Scroll offsets shift the image, and the corner square between two bars is filled by
	  	// hand.
	  	case 1: g.drawImage(ImaD,xd-scrx,yd-scry,this);
	  	        if(scrv && scrh) { Rectangle r=getBounds();
	  	        	            	 g.setColor(Color.lightGray); g.fillRect(r.width-tmscr,r.height-tmscr,tmscr,tmscr);
	  	        	            	 g.setColor(Color.black); g.drawRect(r.width-tmscr,r.height-tmscr,tmscr,tmscr); }
	  	        break;
	  	case 2: g.drawImage(ImaD,xd,yd,wd,hd,this); break;
	  	case 3: g.drawImage(ImaD,xd,yd,wd,hd,this); break;
  	}
  	g.setFont(fnt);
// Marcas
  	if(ConMarcas) PintaMarcas(g);
  	if(tpdsp==3) { g.setStroke(linea.BS[2]); g.setColor(Color.white);
  		             g.drawRect(xri,yri,wri,hri); g.setStroke(linea.BS[0]); }
  }

  
  
  /**
   * Erases the old rectangle area, then centres a box of Par percent of the drawn size on the
   * pointer, clamped inside the image. With wd=400 and Par=25 the box is 100 wide, and the pointer
   * at xd+20 gives xd-30, clamped to xd.
   */
  public void PintaRecuadro(int mmx, int mmy) {
  	repaint(xra,yra,wra+1,hra+1);
  	wri=wd*Par/100; hri=hd*Par/100;
  	xri=mmx-wri/2; yri=mmy-hri/2;
  	if(xri<xd) xri=xd;
  	if(yri<yd) yri=yd;
  	if(xri+wri>wd+xd) xri=wd+xd-wri;
  	if(yri+hri>hd+yd) yri=hd+yd-hri;
  	repaint(xri,yri,wri+1,hri+1);
  	xra=xri; yra=yri; wra=wri; hra=hri;
  }
  
  
  /**
   * Print path: Desplegar=false sends the output to ImaI and the xi set, with background colour
   * 15. With imp false it only regenerates. Desplegar stays false until DimIMA sets it back.
   */
  public void ImprimeIMA(Graphics2D G, double PX, double PY, int WI, int HI, int Opciones, boolean IndEA, boolean IndER, boolean imp) {
  	Desplegar=false; this.IndER=IndER; this.IndEA=IndEA;
  	boolean genera;
   if(E!=null) genera=E.Compara(WI,HI,15,Opciones); else genera=true;
   if(genera) EjecutaIMA(WI,HI,15,Opciones);
  	if(imp) { CalculaDimensiones(WI,HI); if(iura) G.drawImage(ImaI,(int)(PX+xi),(int)(PY+yi),wi,hi,this); else G.drawImage(ImaI,(int)(PX+xi),(int)(PY+yi),this); }
  }

  
  
  /**
   * tp says which event called: 1 move, 2 drag, 3 enter, 4 press, 5 release, 6 click; only move
   * and click act. With xd=50, fd=0.5 and msx=150, mx=200. Leaving the image clears the button
   * flags.
   */
  private void RevMouse(int x, int y, int tp) {
  	msx=x; msy=y;
  	MImagen=msx>=xd && msx<=xd+wd && msy>=yd && msy<=yd+hd;
  	if(MImagen) {
  	 mx=(int)((msx-xd)/fd);
  	 my=(int)((msy-yd)/fd);
  	 switch(tp) {
  	 	case 1: if(tpdsp==3) PintaRecuadro(msx,msy); if(ConMarcas) RevMouseMarca(); break;
  	 	case 6: if(tpdsp==2 || tpdsp==3) Acercamiento(); else if(miz) { if(MarAct!=-1 && ConMarcas) InfoMar(true); } break;
  	 	default: break;
  	 }
  	} else { MB2=false; MB1=false; }
  }
    
  /**
   * Forwards motion to RevMouse unless stopm is set.
   */
  static class xMouseMv extends MouseMotionAdapter {
  	IMA owner=null;
  	xMouseMv(IMA lima) { owner=lima; }
  	public void mouseMoved(MouseEvent e) { if(owner.stopm) return; owner.RevMouse(e.getX(),e.getY(),1); }
  	public void mouseDragged(MouseEvent e) { if(owner.stopm) return; owner.RevMouse(e.getX(),e.getY(),2); }
  }
  /**
   * Button tracking and clicks; mouseClicked records miz before checking stopm, and Ctrl with a
   * non-left button copies ImaD even while stopm is set.
   */
  static class xMouseCm extends MouseAdapter {
  	IMA owner=null;
  	xMouseCm(IMA lima) { owner=lima; }
  	public void mouseExited(MouseEvent e) { owner.MImagen=false; owner.MB2=false; owner.MB1=false; }
  	public void mouseEntered(MouseEvent e) { if(owner.stopm) return; owner.RevMouse(e.getX(),e.getY(),3); }
  	public void mousePressed(MouseEvent e) { if(owner.stopm) return;
  		                                       if(e.getButton()==MouseEvent.BUTTON1) owner.MB1=true; else owner.MB2=true;
  		                                       owner.RevMouse(e.getX(),e.getY(),4);
  	}
  	public void mouseReleased(MouseEvent e) { if(owner.stopm) return;
  	                                          if(e.getButton()==MouseEvent.BUTTON1) owner.MB1=false; else owner.MB2=false;
  	                                          owner.RevMouse(e.getX(),e.getY(),5);
  	}
  	public void mouseClicked(MouseEvent e) { owner.miz=e.getButton()==MouseEvent.BUTTON1;
// Ctrl + clic no izquierdo: copia la imagen al portapapeles
  		                                       if(((e.getModifiers() & InputEvent.CTRL_MASK)!=0) && !owner.miz) { owner.ImaClip(); return; }
  	                                           if(owner.stopm) return;
  	                                           owner.RevMouse(e.getX(),e.getY(),6);
  	}
  }

  /**
   * Puts the current display image on the system clipboard, with the selection acting as its own
   * owner.
   */
  private void ImaClip() {
    Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
    ImageSelection is = new ImageSelection(ImaD);
    cp.setContents(is, is);
  }
  /**
   * Offers only the image flavour and hands back the stored image reference.
   */
  public class ImageSelection implements Transferable, ClipboardOwner {
    private DataFlavor[] supportedFlavors = {DataFlavor.imageFlavor};
    private Image picture;
    	public ImageSelection(Image im) { picture = im; }
    public synchronized DataFlavor[] getTransferDataFlavors() { return supportedFlavors; }
    public boolean isDataFlavorSupported(DataFlavor parFlavor) { return parFlavor.equals(DataFlavor.imageFlavor); }
    public synchronized Object getTransferData(DataFlavor parFlavor) throws UnsupportedFlavorException {
    	if(parFlavor.equals(DataFlavor.imageFlavor)) return picture;
    	throw new UnsupportedFlavorException(DataFlavor.imageFlavor);
  	}
  	public void lostOwnership(Clipboard clp, Transferable trs) {}
  }

  /**
   * The first mark with number nm gets the label; with no match the label is ignored.
   */
  private void PonOpcionMarca(int nm, String et) {
  	MAR m;
  	for(int i=0; i<TotMar;i++) { m=(MAR)Marca.get(i);
  		if(m.num==nm) { m.OpcMar(et,0,0,0,0,0); return; }
  	}
  }
  
// Crea las marcas de cada dato de la gráfica: arcos (tipo 1) o polígonos (tipo 2)
  private void CreaMarcasGrafica() {
  	int tp=E.Tipo();
  	if(tp==3 || tp==4) return;
		Arc2D a; Polygon p;
  	int nm;
  	for(int i=0; i<=E.NumSer(); i++)
  		for(int j=0; j<=E.NumDat(i); j++) {
  			nm=E.NumMar(i, j);
  			if(nm!=0) switch(tp) { case 1: a=E.MarcaA(i,j); Marca.add(new MAR(nm,a)); TotMar++; break;
  			                       case 2: p=E.MarcaP(i,j); Marca.add(new MAR(nm,p)); TotMar++; break; }
  		}
  } 
  
  /**
   * The first mark in list order under the pointer wins. Only a change of mark hides the old label
   * and stops its timer, then shows the new label and starts its timer.
   */
  private void RevMouseMarca() {
  	int ma=-1; MAR m;
  	for(int i=0; i<TotMar; i++) { m=(MAR)Marca.get(i);
  		if(m.MouseEnMarca(mx,my)) { ma=i; break; }
  	}
  	setCursor(ma!=-1 ? cur[1] : cur[0]);
  	if(ma!=MarAct) {
  		if(MarAct!=-1) { PintaEtiqueta((MAR)Marca.get(MarAct),false); TiempoMarca(0); }
  		if(ma!=-1) { PintaEtiqueta((MAR)Marca.get(ma),true); TiempoMarca(1); }
		  MarAct=ma;
  	}
  }

  /**
   * Each mark paints itself through aft, so marks follow scaling and offset.
   */
  private void PintaMarcas(Graphics2D g) {
  	MAR m;
  	for(int i=0; i<TotMar; i++) { m=(MAR)Marca.get(i);
  		m.Pinta(g,aft,color);
  	}
  }

  /**
   * Showing a label starts a 2000 ms timer that hides it again; hiding stops that timer. Only the
   * rectangle reported by the mark is repainted.
   */
  private void PintaEtiqueta(MAR m, boolean pinta) {
  	m.pet=pinta;
  	Rectangle r;
  	if(!pinta) { if(t_et!=null) { t_et.fin(); t_et=null; }
  		           r=m.Rec();
  	         } else { t_et=new Tiempo(this,1,2000);
  	                 	r=m.Rec(xd,yd,wd,hd,fnt,frc,msx,msy);
  	         }
  	if(r!=null) repaint(r);
  }
  
  /**
   * Wraps a Swing Timer, which repeats by default and fires on the event thread; type 1 hides the
   * active mark's label and type 2 runs TiempoMarca(2).
   */
  static class Tiempo extends JComponent implements ActionListener { // Opciones: 1->PintaEtiqueta y 2->LeeMarca
  	Timer tm; int tp; IMA owner=null;
  	Tiempo(IMA lima,int tp,int tmp) { owner=lima; this.tp=tp;
  		tm=new Timer(tmp,this);
  		tm.start();
  	}
  	public void fin() { tm.stop(); tm=null; }
  	public void actionPerformed(ActionEvent ae) {
  		switch(tp) { case 1: owner.PintaEtiqueta((MAR)owner.Marca.get(owner.MarAct),false); break;
  								 case 2: owner.TiempoMarca(2); break;
  		}
  	}
  }

  /**
   * Type 2 is the timer callback, and it passes the mark to InfoMar unselected.
   */
  private void TiempoMarca(int tp) { // 0->fin, 1->inicio
  	switch(tp) { case 0: if(t_ma!=null) { t_ma.fin(); t_ma=null; }
  		                   break;
  		       case 1: if(tmpm!=0) t_ma=new Tiempo(this,2,tmpm*1000);
  		               break;
  		       case 2: InfoMar(false);
  	               break;
  	}
  }

  /**
   * Stops mouse handling from outside.
   */
  public void FinLecMarca() {
  	stopm=true;
  }

    /**
     * Cancels the mark timer; with an active mark it sets stopm, so later mouse events stop until
     * something else changes it.
     */
    private void InfoMar(boolean selec) {
    	if(t_ma!=null) { t_ma.fin(); t_ma=null; }
    	if(MarAct==-1) return;
    	stopm=true;
    	MAR m=(MAR)Marca.get(MarAct);
    	int x=msx,y=msy;
  }

  /**
   * Keeps only marks with px>=x, py>=y, px+ww<=w and py+hh<=h. The scan restarts after each
   * removal so the indices stay valid.
   */
  private void EliminaMarcas(int x, int y, int w, int h) {
  	boolean fin; MAR m;
  do {
  	fin=true;
  	for(int i=0; i<TotMar; i++) { m=(MAR)Marca.get(i);
  		if(m.px<x || m.py<y || m.px+m.ww>w || m.py+m.hh>h) {
  			Marca.remove(i); TotMar--; fin=false; break;
  		}
  	}
  } while(!fin);
  }
  
  /**
   * Stores the scroll offsets that paint mode 1 subtracts.
   */
  public void adjustmentValueChanged(AdjustmentEvent ae) {
  	if(ae.getSource()==scv) { scry=ae.getValue(); repaint(); }
  	if(ae.getSource()==sch) { scrx=ae.getValue(); repaint(); }
  }
  
  /**
   * A left click pushes a level, saving the current image as level 0 first, for up to maxz-1 zoom
   * steps. Any other click pops a level and restores its image and scale. Popping to level 0 also
   * discards it, so the next left click captures the base again.
   */
  private void Acercamiento() {
  	if(miz) { if(totz==-1) { zoom[0]=new Zoom(ImaD,0,0,0,wd,hd); totz=0; }
  		        if(totz<maxz-1) { totz++; zoom[totz]=new Zoom(ImaD,mx,my,Par,wd,hd);
  		        	                ImaD=zoom[totz].im;
  			                            fd=zoom[totz].f; repaint(xd,yd,wd,hd); }
  	             } else { if(totz>0) { zoom[totz].Limpia(); totz--;
  	             	                   ImaD=zoom[totz].im;
  	                                 fd=zoom[totz].f; repaint(xd,yd,wd,hd); }
  	             	      if(totz==0) { zoom[totz].Limpia(); totz--; }
  	}
  }
}
