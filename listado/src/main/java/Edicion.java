/*
 * Shows pages of a listing that are drawn from a byte stream of drawing codes, with scrollbars,
 * search marks and a mouse-drawn selection rectangle. The component keeps TPD page images for
 * consecutive pages starting at pag, each built by CargaPagina by running the codes that start at
 * ApPag[page] in InfImp. Scrollbar events go to adjustmentValueChanged, which works out the first
 * visible page, reuses cached images that stay in range and renders the rest. Search marks found
 * while rendering are stored per cached slot in ypal and totb, and are redrawn in place when a
 * mark is selected through AjustaPosEsp.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

// Edicion = Es el objeto que ventana donde se muestran las páginas 
//			 cargadas.
class Edicion extends JComponent implements AdjustmentListener {
  
  /**
   * Horizontal and vertical scrollbars; each stays null when its flag in the constructor is false.
   */
  private JScrollBar sch;
  private JScrollBar scv;
  // posicion de las paginas
  private int scrx;
  /**
   * Pixel offsets used to draw the cached images: scrx is horizontal, and scry is measured from
   * the top of page pag, not from the top of the document.
   */
  private int scry;
  
  // posicion final de la barra
  private int fscrx;
  /**
   * Last raw scrollbar values; the vertical one spans all pages, from 0 to pH*TotPag.
   */
  private int fscry;
  
  // uso general
  private int dsy;
  
  // datos para representar
  private int wa;
  /**
   * Visible drawing area, already reduced by 18 pixels for each scrollbar shown.
   */
  private int ha;

  // factor de reduccion
  private double FacRed;
  
  // datos de papel
  private int TotPag;
  /**
   * Paper size in stream units, drawn before the FacRed scale is applied.
   */
  private int wi, hi;  // tamaño del papel
  /**
   * Pixel size of each cached page image, and the vertical step between stacked pages.
   */
  private int pW, pH;  // tamaño de la página en la ventana 
  /**
   * Number of cached page slots; bi, ypal and totb all have this length.
   */
  private int TPD; // Total de paginas para almacenar 
  
  private BufferedImage bi[]; // imagenes de las paginas cargadas
  /**
   * Scale transform by FacRed, shared by page rendering and mark repainting so both use the same
   * coordinates.
   */
  private AffineTransform aft;
  private int pag; // Numero de la primera página en la ventana
  /**
   * Index in InfImp where each page's codes begin; a valid page starts with the byte 1.
   */
  private int[] ApPag;
  private FontSisinf FS[];
  private byte InfImp[];
  private Color color[];
  
  // Algunos colores
  private final int Rojo[] = { 
      0x00, 0x00, 0x00, 0x00, 
      0x80, 0x80, 0x80, 0xC0, 
      0x80, 0x00, 0x00, 0x00, 
      0xFF, 0xFF, 0xFF, 0xFF };
  /**
   * Rojo, Verde and Azul are read together by index to build color entries 0 to 15, which line and
   * box codes select with a 4-bit value.
   */
  private final int Verde[] = { 
      0x00, 0x00, 0x80, 0x80, 
      0x00, 0x00, 0x80, 0xC0, 
      0x80, 0x00, 0xFF, 0xFF, 
      0x00, 0x00, 0xFF, 0xFF }; 
  private final int Azul[] = { 
      0x00, 0x80, 0x00, 0x80, 
      0x00, 0x80, 0x00, 0xC0,
      0x80, 0xFF, 0x00, 0xFF, 
      0x00, 0xFF, 0x00, 0xFF };
  /**
   * Plain stroke, thin stroke for solid lines, and a dotted stroke (2 on, 3 off) for dotted lines
   * and the selection rectangle.
   */
  private BasicStroke SNor, SDel, SPun;
  
  /**
   * Passed unchanged to every image drawn by a LOAD code.
   */
  private int Opciones; // ( Almacena las opciones )
  /**
   * Set to a nonzero code when rendering stops on bad input; the page image is then null.
   */
  private int error;
  
  /**
   * Becomes true once the first ten fonts have been defined, so this happens only on the first
   * page rendered.
   */
  private boolean dff;
  private Desplegar dsp;
  
  /**
   * True while a selection rectangle exists; rxi and ryi hold the point where the drag started.
   */
  private boolean hayrec;
  private int rxi,ryi;
  public int rx, ry;
  public int rw, rh;
  /**
   * Offset within the page, set by NumPagEsp.
   */
  public int avp;
  
  private int TotIma;
  private IMA VIma[];
  /**
   * Number of search marks per page, used to size each page's ypal row.
   */
  private int ppal[];
  
  /**
   * When true, the next vertical scroll event redraws the search marks on all cached pages so the
   * new selection shows.
   */
  boolean recarga;
  // posiciones de las marcas de busqueda por pagina
  private int ypal[][];
  private int totb[];
  private int tpal;
  /**
   * ipal and tpal identify the selected mark as page number and mark index on that page.
   */
  private int ipal;
  
  private boolean HayBuscar;
  
  // Metodos para proporcionar informacion
  public int NumPag(){ return(pag+1); }
  public int AvEnPag(){ return(scry); }
  /**
   * Decides whether the rectangle top ry lies on page pag or on the next page, and rebases ry to
   * that page. Example: pH=1000, scry=800, ry=250 gives yy=-50, so ry becomes 50, avp 0, and the
   * result is pag+2.
   */
  public int NumPagEsp(){
    int yy;
    yy = (pH-scry)-ry;
    if (yy<= 0) {
      ry=-yy;
      avp=0;
      return(pag+2); 
    }
    avp=scry;
    return(pag+1);
  }
  
  /**
   * Reads three bytes as base-100 digits. Example: bytes 1, 23, 45 give 12345, which callers
   * divide by 100 to get 123.45.
   */
  private int PasaXY(byte[] m,int p) {
    return(m[p]*10000+m[p+1]*100+m[p+2]);
  }
  
  Edicion(Desplegar ds,
          boolean scrv,boolean scrh,
          int wwi,int hhi,
          int papw,int paph,
          int tp,int tpd,
          double facred,
          int ww,int hh,
          byte inf[],
          int app[],
          FontSisinf fs[],
          int ppal[],
          int opciones,
          int TotIma,IMA VIma[],Color[] TColor) {
    
    int i;
    
    this.InfImp=inf;
    this.FS=fs;
    this.ppal=ppal;
    this.Opciones=opciones;
    this.TotIma=TotIma;
    this.VIma=VIma;
    
    this.TPD=tpd;
    this.FacRed=facred;
    this.TotPag=tp;
    this.pW=papw;
    this.pH=paph;
    this.wa=ww;
    this.ha=hh;
    this.wi=wwi;
    this.hi=hhi;
    
    hayrec=false;
    
    this.ApPag=app;
    this.dsp=ds;
    
    recarga=false;

    // One row and one count per cached slot; CargaPagina fills both for each slot it renders.
    ypal=new int[TPD][];
    totb=new int[TPD];
    
    // define colores
    color = new Color[40];
    
    // Entries 0 to 15 come from the tables above. Caller colors start at index 20, so at most 20
    // fit in the array of 40.
    for( i = 0 ; i < 16 ; ++i )
    	color[i] = new Color( Rojo[i], Verde[i], Azul[i] );
    
    if( null != TColor )
    	for( i = 0 ; i < TColor.length ; ++i )
    		color[i+20] = TColor[i];
    
    SNor=new BasicStroke();
    SDel=new BasicStroke(0.75f);
    float[] patron = new float[2];
    patron[0]=2.0f;
    patron[1]=3.0f;
    SPun=new BasicStroke(0.5f,SNor.getEndCap(),SNor.getLineJoin(),
        10f,patron,0.0f);
    
    // The scrollbars take 18 pixels from the edge of the area, and each is placed in that strip.
    if (scrv) wa-=18;
    if (scrh) ha-=18;
    
    // crea scrollbar
    if (scrh) {
      scrx=0; fscrx=0;
      this.sch=new JScrollBar(JScrollBar.HORIZONTAL,0,wa,0,pW);
      sch.setBounds(0,ha,wa,18);
      sch.addAdjustmentListener(this);
      add(sch);
    }
    
    if (scrv) {
      scry=0; fscry=0;
      this.scv=new JScrollBar(JScrollBar.VERTICAL,0,ha,0,pH*TotPag);
      scv.setBounds(wa,0,18,ha);
      scv.addAdjustmentListener(this);
      add(scv);
    }
    
    dsy=0;
    pag=0;
    
    dff=false;
    bi=new BufferedImage[TPD];
    aft=new AffineTransform();
    aft.setToScale(FacRed,FacRed);
    
    // Fills every slot; slots past TotPag stay null, and paintComponent skips them.
    for(i=0;i<TPD;i++)
      bi[i]=CargaPagina(i,i);
    
    addMouseListener(new xMouseD(this));
    addMouseMotionListener(new xMouseDM(this));
    dsp.Titulo(pag+1);
  }
  
  /**
   * Renders page npag into slot npos and returns its image, or null past the last page or on bad
   * codes, with error set. The stream is read one code at a time. Each case moves ApI past exactly
   * its own operand bytes, and PosPaginaX must skip the same counts.
   */
  private BufferedImage CargaPagina(int npag,int npos) {
    if (npag>=TotPag) return(null);
    BufferedImage bb=new BufferedImage(pW,pH,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g=bb.createGraphics();
    
    RenderingHints qh;
    qh=new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    qh.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHints(qh);
    
    // define font
    if (!dff) {
      for(int i=0;i<10;i++)
        FS[i].DefinirFont(g,color,0);
      dff=true;
    }
    
    // Scale first, then the 5-pixel translation below, so later coordinates are in paper units
    // inside the margin.
    if (FacRed!=1) g.transform(aft);
    
    g.setColor(Color.white);
    g.fillRect(0,0,wi,hi);
    
    // Three light and two darker lines on the bottom and right edges give the paper a shadow.
    g.setColor(Color.lightGray);
    for(int i=0;i<3;i++) {
      g.drawLine(0,hi-i,wi,hi-i);
      g.drawLine(wi-i,0,wi-i,hi);
    }
    
    g.setColor(Color.gray);
    for(int i=0;i<2;i++) {
      g.drawLine(4,hi-i,wi,hi-i);
      g.drawLine(wi-i,4,wi-i,hi);
    }
    
    AffineTransform at=new AffineTransform();
    at.setToTranslation(5,5);
    g.transform(at);
    
    totb[npos]=0;
    // The row holds as many entries as the page has search marks, as given by ppal.
    ypal[npos]=new int[ppal[npag]];
    int i;
    
    double PosX=0.0, PosY=0.0;
    double ProxXT=0.0, ProxYT=0.0;
    double DescFM=0.0, FAAlto=0.0, FAAncho=0.0, FABase=0.0;
    double LonMaxX=0.0, AvanceY=0.0;
    int  FANumero=0, Op;
    Font FontActual=FS[0].InfF;
    boolean UsarPos=true;
    int ncar,OpT,OpX,OpY,NumBla=0;
    String Texto;
    boolean TieneBus;
    boolean Excede;
    TextLayout TL=null;
    boolean HayAtr=false;
    int Atributo=0;
    Map MA=new HashMap();
    FontRenderContext frc=g.getFontRenderContext();
    
    int ApI=ApPag[npag];
    // The first byte must be 1; otherwise the page is treated as invalid.
    if (InfImp[ApI]!=1) {
      error=1;
      return(null);
    }
    ApI++;
    boolean Ejec=true;
    while(Ejec) {
      Op=InfImp[ApI++];
      switch(Op) {
        // End of page: marks are drawn last so they sit over the text. A mark is highlighted when
        // it is the selected page and index.
        case 2: // FDP
          for(i=0;i<totb[npos];i++)
            PintaMarcaBus(g,npag==ipal && tpal==i,ypal[npos][i]);
          Ejec=false;
          break;
          
        // Selects font FANumero, along with its color and its height, width and baseline metrics,
        // for the texts that follow.
        case 3: // ESTFN
          FANumero=InfImp[ApI++];
          if (!FS[FANumero].Definido) {
            error=2;
            return(null);
          }
          FontActual=FS[FANumero].InfF;
          g.setPaint(FS[FANumero].ColorLetra);
          FAAlto=FS[FANumero].PuntosY;
          FAAncho=FS[FANumero].PuntosX;
          FABase=FS[FANumero].Base;
          break;
          
        // Style bits for the next text only: 1 bold, 2 underline, 4 italic. Cleared after that
        // text is drawn.
        case 4: // ESTA
          Atributo=InfImp[ApI++];
          HayAtr=true;
          break;
          
        // Layout: 3-byte X, an option byte, a length, then the characters. After an ESPX code, the
        // stored X is ignored and the text continues from the current PosX.
        case 5: // TXP
          if (UsarPos) {
            PosX=PasaXY(InfImp,ApI)/100.0;
          }
          UsarPos=true;
          ApI=ApI+3;
          OpT=InfImp[ApI++];
          // Bit 0x40 flags a search hit; the low six bits give horizontal mode = value mod 16 and
          // vertical mode = value / 16. Example: 0x52 is a hit, and 0x12 = 18 gives OpX 2, OpY 1.
          TieneBus=( (OpT&0x40) == 0x40);
          OpT=OpT&0x3F;
          OpX=OpT%16;
          OpY=OpT/16;
          ncar=InfImp[ApI++];
          Texto=new String(InfImp,ApI,ncar);
          // Justified text: leading blanks are counted so their width can be added back as an
          // indent, then the text is trimmed.
          if (OpX==4) {
              NumBla=0;
            for(i=ApI;((i<ApI+ncar)&&(InfImp[i]==32));i++) { NumBla++; }
            Texto=Texto.trim();
          }
          ApI=ApI+ncar;
          Excede=true;
          // If an SMAX width is set, drops one character at a time until the text fits. This is
          // never done for justified text or a single character.
          while(Excede) {
            if (HayAtr) {
              int est=FontActual.getStyle();
              // normaliza si es simple o cursiva
              if (est==0 && (Atributo&5)!=0) est=0;
              if ((Atributo&1)!=0) est=est|Font.BOLD;
              if ((Atributo&4)!=0) est=est|Font.ITALIC;
              Font F=FontActual.deriveFont(est);
              MA.clear();
              MA.put(TextAttribute.FONT,F);
              if ((Atributo&2)!=0) MA.put(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON);
              TL=new TextLayout(Texto,MA,frc);
            }
            else TL=new TextLayout(Texto,FontActual,frc);
            ProxXT=TL.getAdvance();
            Excede=false;
            if (LonMaxX>0.0 && ProxXT>LonMaxX && ncar>1 && OpX!=4) {
              Excede=true;
              ncar--;
              Texto=Texto.substring(0,ncar);
            }
          }
          HayAtr=false;
          
          // 0 and 2 start at PosX, 1 ends at PosX, 3 centers on PosX, 5 centers on the paper
          // width, and 4 stretches to the SMAX width or ncar character widths, less the indent.
          switch(OpX) {
            case 0: break;
            case 1: PosX=PosX-ProxXT; break;
            case 2: break;
            case 3: PosX=PosX-ProxXT/2; break;
            case 4:
              float LonTJ=(float)(ncar*FAAncho);
              if (LonMaxX>0) LonTJ=(float)LonMaxX;
              if (NumBla>0) {
                PosX=PosX+NumBla*FAAncho;
                LonTJ=LonTJ-(float) (NumBla*FAAncho);
              }
              TL=TL.getJustifiedLayout(LonTJ);
              break;
            case 5: PosX=(wi-ProxXT)/2; break;
            default:
              error=3;
              return(null);
          }
          
          // 0 sets the baseline at the line top plus the font baseline, 1 centers the font inside
          // the FM line height, and 2 aligns to the line bottom less the FM descent.
          switch(OpY) {
            case 0: PosY=AvanceY+FABase; break;
            case 1: PosY=AvanceY+(ProxYT-FAAlto)/2+FABase; break;
            case 2: PosY=AvanceY+ProxYT-DescFM; break;
            default:
              error=4;
              return(null);
          }
          
          if (FS[FANumero].ColorFondo!=null) {
            g.setBackground(FS[FANumero].ColorFondo);
            g.clearRect((int)PosX,(int)((float)(PosY-FABase)),(int)ProxXT,(int)FAAlto);
          }
          TL.draw(g,(float)PosX,(float)PosY);
          TL=null;
          Texto=null;
          // The SMAX width applies only to the text that follows it.
          LonMaxX=0.0;
          if (TieneBus) {
            // The mark is stored at the text's vertical middle, in the same coordinates
            // PintaMarcaBus uses.
            ypal[npos][totb[npos]]=(int)PosY-(int)(FAAlto/2);
            totb[npos]++;
            TieneBus=false;
          }
          
          PosX=PosX+ProxXT;
          break;
          
        // Line metrics: 3-byte line height and a font number whose descent is used by vertical
        // mode 2.
        case 6: // FM
          ProxYT=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          int NumFM=InfImp[ApI++];
          DescFM=FS[NumFM].Desc;
          break;
          
        // Moves the line top down; later text, lines and boxes are placed relative to AvanceY.
        case 7: // AVN
          AvanceY=AvanceY+PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          break;
          
        // Moves PosX by one space in the current font and makes the next text keep this position.
        case 8: // ESPX
          UsarPos=false;
          TL=new TextLayout(" ",FontActual,frc);
          PosX=PosX+TL.getAdvance();
          TL=null;
          break;
          
        // Image: 2-byte number, 2-byte width and height, 3-byte X and Y, and a flag byte, 13 bytes
        // in all. A Y of 0 means the current line top.
        case 9: {// LOAD
          int NumIma=InfImp[ApI]*100+InfImp[ApI+1];
          ApI=ApI+2;
          if (NumIma<0 || NumIma>=TotIma) {
            error=5;
            return(null);
          }
          int WDima=InfImp[ApI]*100+InfImp[ApI+1];
          ApI=ApI+2;
          int HDima=InfImp[ApI]*100+InfImp[ApI+1];
          ApI=ApI+2;
          
          PosX=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          PosY=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          if (PosY==0) PosY=AvanceY;
          boolean IndEA=false;
          boolean IndER=false;
          if ((InfImp[ApI]&1)!=0) IndEA=true;
          if ((InfImp[ApI]&2)!=0) IndER=true;
          ApI++;
          VIma[NumIma].ImprimeIMA(g,PosX,PosY,WDima,HDima,Opciones,IndEA,IndER,true);
        } break;
          
        // Maximum width for the next text, counted in character widths of font 0.
        case 10: // SMAX
          LonMaxX=InfImp[ApI]*FS[0].PuntosX;
          ApI++;
          break;
          
        // Horizontal line. The high nibble is the style (1 dotted, otherwise thin solid) and the
        // low nibble is the color index. X, Y and width follow, 10 bytes in all.
        case 20: case 23: {// LINE
          byte TipL=(byte) (InfImp[ApI] >> 4);
          byte ColL=(byte) (InfImp[ApI] & 0x0f);
          ApI++;
          double xL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double yL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double wL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          yL=yL+AvanceY;
          g.setPaint(color[ColL]);
          g.setStroke(TipL==1?SPun:SDel);
          g.drawLine((int)xL,(int)yL,(int)(xL+wL),(int)yL);
          // Restores the plain stroke so later drawing is not dashed.
          g.setStroke(SNor);
        } break;
          
        case 21: {// LINEV
          byte TipL=(byte) (InfImp[ApI] >> 4);
          byte ColL=(byte) (InfImp[ApI] & 0x0f);
          ApI++;
          double xL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double yL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double hL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          yL=yL+AvanceY;
          g.setPaint(color[ColL]);
          g.setStroke(TipL==1?SPun:SDel);
          g.drawLine((int)xL,(int)yL,(int)xL,(int)(yL+hL));
          g.setStroke(SNor);
        } break;
          
        // Filled box: color, X, width, Y, height, 13 bytes in all. Color 15 draws nothing.
        case 22: {// FBOX
          byte ColL=InfImp[ApI];
          ApI++;
          double xL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double wL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double yL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          double hL=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          if (ColL!=15) {
            yL=yL+AvanceY;
            g.setBackground(color[ColL]);
            g.clearRect((int)xL,(int)yL,(int)wL+1,(int)hL+1);
          }
        } break;
          
        default:
          error=5;
          return(null);
      }
    }
    return(bb);
  }
  
  /**
   * Stacks the cached pages from pag down, shifted up by scry, so one screen can show the end of
   * one page and the start of the next.
   */
  public void paintComponent(Graphics g) {
    int y=-scry;
    
    for(int i=0;i<TPD;i++) {
      if (i+pag<TotPag)
        g.drawImage(bi[i],-scrx,y,this);
      y+=pH;
    }
    if (hayrec) {
      Graphics2D G=(Graphics2D) g;
      G.setStroke(SPun);
      G.drawRect(rx,ry,rw,rh);
      G.setStroke(SNor);
    }
  }
  
  /**
   * Draws a 5-pixel dot in the left margin, outlined in color 0 and filled with color 12 when
   * selected or color 7 otherwise.
   */
  private void PintaMarcaBus(Graphics2D g,boolean sel,int y) {
    g.setColor(color[0]);
    g.drawOval(1,y,5,5);
    g.setColor(sel?color[12]:color[7]);
    g.fillOval(1,y,5,5);
  }
  
  /**
   * Redraws only the marks on an already rendered slot, using the same transforms as CargaPagina
   * so they land on the old dots.
   */
  private void BuscaPagina(int npag,int np) {
    if (npag>=TotPag) return;
    Graphics2D g;
    g=(Graphics2D) bi[np].getGraphics();
    if (FacRed!=1) g.transform(aft);
    AffineTransform at=new AffineTransform();
    at.setToTranslation(5,5);
    g.transform(at);
    int i;
    for(i=0;i<totb[np];i++)
      PintaMarcaBus(g,npag==ipal && tpal==i,ypal[np][i]);
    g.dispose();
  }
  
  /**
   * Y of mark nb on page npag, taken from the cache when the page is loaded and otherwise computed
   * from the stream.
   */
  private int PosPagina(int npag,int nb) {
    if (npag>=pag && npag<pag+TPD)
      return(ypal[npag-pag][nb]);
    else
      return(PosPaginaX(npag,nb));
  }
  /**
   * Replays only the codes that affect vertical position until it reaches the np-th flagged text.
   * Returns 0 for a bad page or when the mark is not found.
   */
  private int PosPaginaX(int npag,int np) {
    double AY=0.0,PY=0.0;
    double PYT=0.0,DM=0.0,FA=0.0,FB=0.0;
    int F,Nu;
    boolean Ejec,TieneBus;
    int OpT,OpY;
    int ApI,ncar;
    
    ApI=ApPag[npag];
    if (InfImp[ApI]!=1) return(0);
    ApI++;
    Ejec=true;
    int numbus=0;
    
    while(Ejec) {
      switch(InfImp[ApI++]) {
        case 2: // FDP
          Ejec=false;
          break;
        case 3: // ESTFN
          F=InfImp[ApI++];
          FA=FS[F].PuntosY;
          FB=FS[F].Base;
          break;
        case 4: // ESTA
          ApI++;
          break;
        case 5: // TXP
          ApI=ApI+3;
          OpT=InfImp[ApI++];
          TieneBus=( (OpT&0x40) == 0x40);
          OpT=OpT&0x3F;
          OpY=OpT/16;
          ncar=InfImp[ApI++];
          ApI=ApI+ncar;
          switch(OpY) {
            case 0: PY=AY+FB; break;
            case 1: PY=AY+(PYT-FA)/2+FB; break;
            case 2: PY=AY+PYT-DM; break;
            default:
              return(0);
          }
          if (TieneBus) {
            if (numbus==np)
              return((int)PY-(int)(FA/2));
            numbus++;
            TieneBus=false;
          }
          break;
        case 6: // FM
          PYT=PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          Nu=InfImp[ApI++];
          DM=FS[Nu].Desc;
          break;
        case 7: // AVN
          AY=AY+PasaXY(InfImp,ApI)/100.0;
          ApI=ApI+3;
          break;
        case 8: // ESPX
          break;
        case 9: // LOAD
          ApI=ApI+13;
          break;
        case 20: case 21: // LINE LINEV
        case 23:
          ApI=ApI+10;
          break;
        case 10:
          ApI++;
          break;
        case 22:
          ApI=ApI+13;
          break;
        default:
          return(0);
      }
    }
    return(0);
  }
  
  /**
   * Selects a mark and scrolls to its page top plus its y. Example: pg=3, pH=1000, mark at 240
   * gives 3240. The scroll event then redraws the marks.
   */
  public void AjustaPosEsp(int pg,int pl) {
    ipal=pg; tpal=pl; recarga=true;
    int v=pg*pH;
    v+=PosPagina(pg,pl);
    scv.setValue(v);
  }
  
  /**
   * Codes 1 to 8 move the vertical bar: start, end, one pixel, one window and one page up or down.
   * Codes 10 and 11 move the horizontal bar one pixel. JScrollBar keeps each value inside its
   * range.
   */
  public void AjustaPos(int op) {
    recarga=false;
    
    if (op<10 && scv==null) return;
    if (op>9 && sch==null) return;
    
    switch(op) {
      case 1: scv.setValue(0); break;
      case 2: scv.setValue(TotPag*pH-ha); break;
      case 3: scv.setValue(fscry-1); break;
      case 4: scv.setValue(fscry+1); break;
      case 5: scv.setValue(fscry-ha); break;
      case 6: scv.setValue(fscry+ha); break;
      case 7: scv.setValue(fscry-pH); break;
      case 8: scv.setValue(fscry+pH); break;
      
      case 10: sch.setValue(fscrx-1); break;
      case 11: sch.setValue(fscrx+1); break;
    }
  }
  
  /**
   * Vertical scroll: the value is split into page and offset. Example: pH=1000 and value 2350 give
   * np=2 and scry=350. Any change drops the selection rectangle.
   */
  public void adjustmentValueChanged(AdjustmentEvent ae) {
    int np,df,ps,j,d;

    if (ae.getSource()==scv) {
      fscry=ae.getValue();
      hayrec=false;
      
      np=fscry/pH;
      
      df=np*pH;
      scry=fscry-df;
      
      if (np!=pag) {
        // Moving forward within the window: slots still in range move toward slot 0, and the free
        // tail is rendered. Example: pag=0, TPD=3, np=1 moves slots 1 and 2 to 0 and 1, then
        // renders page 3 into slot 2.
        if (np>pag && np<pag+TPD) {
          df=(pag+TPD)-np;
          ps=TPD-df;
          j=np+df;
          for(int i=0;i<df;i++) {
            bi[i]=bi[ps+i];
            ypal[i]=ypal[ps+i];
            totb[i]=totb[ps+i];
          }
          j=np+df;
          ps=df;
          for(int i=ps;i<TPD;i++)
            bi[i]=CargaPagina(j++,i);
        }
        else if (np<pag && np+TPD>pag) {
          df=(np+TPD)-pag;
          ps=df-1;
          d=TPD-1;
          
          for(int i=0;i<df;i++) {
            bi[d-i]=bi[ps-i];
            ypal[d-i]=ypal[ps-i];
            totb[d-i]=totb[ps-i];
          }
          
          j=np;
          df=TPD-df;
          for(int i=0;i<df;i++)
            bi[i]=CargaPagina(j++,i);
        }
        else {
          for(int i=0;i<TPD;i++)
            bi[i]=CargaPagina(np+i,i);
        }
        pag=np;
        dsp.Titulo(pag+1);
      }
      if (recarga) {
        // marca botones
        for(int i=0;i<TPD;i++) BuscaPagina(np+i,i);
        recarga=false;
      }
      repaint();
    }
    
    if (ae.getSource()==sch) {
      fscrx=ae.getValue();
      scrx=fscrx;
      repaint();
    }
  }
  
  /**
   * When the window reaches past the end of page pag, returns the window y where the next page
   * starts. Example: pH=1000, scry=800, ha=400 gives 200; otherwise 0.
   */
  private int HayDos() {
    if (scry+ha>pH) return(pH-scry);
    return(0);
  }
  
  /**
   * Rebuilds the rectangle from the drag anchor to the pointer so width and height are never
   * negative. It is then cut at the page boundary so it stays on the page where the drag started.
   * The old and new areas are repainted with a margin for the dotted stroke.
   */
  private void PintaRec(int x,int y) {
    repaint(rx-1,ry-1,rw+2,rh+2);
    boolean subir;
    
    int w=x-rxi;
    int h=y-ryi;
    
    if (w<0) { rx=x; rw=rxi-x; }
    else { rx=rxi; rw=x-rxi; }
    if (h<0) { subir=true; ry=y; rh=ryi-y; }
    else { subir=false; ry=ryi; rh=y-ryi; }
    
    // Verifica que no este respecto de la mitad
    int pc=HayDos();
    if (pc>0) {
      if (subir) {
        if (ry<=pc && ry+rh>pc) ry=pc;
      }
      else {
        if (ry<=pc && ry+rh>pc) { rh=pc-ry; }
      }
    }
    repaint(rx-1,ry-1,rw+2,rh+2);
  }
  
  private void IniRec(int x,int y) {
    rxi=x; ryi=y;
    hayrec=true;
    dsp.InicioFinRec(true);
  }
  /**
   * Clears the rectangle and tells the owner the selection has ended.
   */
  public void FinRec() {
    hayrec=false;
    repaint(rx-1,ry-1,rw+2,rh+2);
    dsp.InicioFinRec(false);
  }
  /**
   * A press starts a new rectangle; release does nothing, so the rectangle stays until FinRec or a
   * vertical scroll.
   */
  static class xMouseD extends MouseAdapter {
  	final Edicion edicion;
  	xMouseD(Edicion edicion){
  		this.edicion=edicion;
  	}
    public void mousePressed(MouseEvent e) {
      edicion.IniRec(e.getX(),e.getY());
    }
    public void mouseReleased(MouseEvent e) {
    }
  }
  
  static class xMouseDM extends MouseMotionAdapter {
  	final Edicion edicion;
  	xMouseDM(Edicion edicion){
  		this.edicion=edicion;
  	}
    /**
     * Drag events change the rectangle only after a press has started one.
     */
    public void mouseDragged(MouseEvent e) {
      if (edicion.hayrec)
        edicion.PintaRec(e.getX(),e.getY());
    }
  }
  
}
