/*
 * Shows a multi-page document in a fixed-size window and turns keys and menu picks into paging,
 * zoom, search-jump, page-list and RTF/ASCII export actions. The constructor decodes paper, margin
 * and font settings from byte buffers, builds the strings and menus, then calls CTam, which sizes
 * the frame and creates the Edicion viewer that draws the pages. keyPressed and actionPerformed
 * both end in ControlMenu, which works from a numeric action code plus modifier flags, so a menu
 * item and its shortcut take the same path. Search position (ipal, tpal), zoom (FacRed) and the
 * list-open flag are shared state that these handlers read and update.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Desplegar extends JFrame implements ActionListener, KeyListener
{
  private String[] Strs;                 //Arreglo de Strings de apoyo
  /**
   * Mnemonic key codes parallel to Strs; only entries 29 to 32 are filled, and they are handed to
   * Lista with Strs.
   */
  private int[] mne;
  private String[] vecs;                //Contiene los strings de los menu

  private boolean Idioma;	 		//Guarda el idioma, true es espanol

  private JMenuBar MB;					//Menu Principal
  private JMenuItem[][] LX;  		//Menu

  /**
   * Set from the data: HayBuscar if any page has matches, HayLista and HayClipb from Opciones bits
   * 32 and 16; each one gates its menu and its actions.
   */
  private boolean HayBuscar,HayLista,HayClipb;
  /**
   * Option bit set read from Buf[30]; bit 32 enables the page list and bit 16 enables clipboard
   * and file export.
   */
  private int Opciones;

  private boolean Termino;

  private Edicion cmp;				//Componente edicion

  private boolean shift,alt,ctrl;

  private int wp,hp;                  			//Dimensiones de la ventana principal
  private Insets inset;

  /**
   * Paper size in the units PasaXY yields after dividing by 100, plus 10.
   */
  private int PapelAncho,PapelAlto;
  /**
   * Pixels per paper unit; 0.0 makes CTam recompute a fit-to-width factor on its next run.
   */
  private double FacRed;
  /**
   * Page size on screen, that is PapelAncho and PapelAlto times FacRed, truncated.
   */
  private int PapelW,PapelH;

  /**
   * TPD is the number of pages that can be at least partly visible at once, as worked out in CTam.
   */
  private int TotPag,TPD;

  /**
   * Per-page value passed to CargaPagina as the start of that page in InfImp, indexed by page
   * number minus one.
   */
  private int[] ApPag;
  private FontSisinf[] FS;           //Fonts a usar en la impresion
  private byte[] InfImp;             //Informacion sobre impresion
  /**
   * ppal[i] is used as the count of search matches on page i.
   */
  private int[] ppal;
  private Lista lista;
  private boolean listaActiva;
  /**
   * One flag per page; true pages are the ones exported by the all-pages clipboard and save
   * actions.
   */
  private boolean[] pags;
  private int tpa;                   //Lugar para seguir despues de la lista
  /**
   * Current search position: ipal is the page, tpal the match index on it, with -1 meaning no
   * match visited yet.
   */
  private int tpal,ipal;
  private int TotIma;
  private IMA[] VIma;
  
  private int Papel;

  private int MargenAncho,MargenAlto;
  private int Marco;
  private int Orientacion;

  private Color[] TColor;

  /**
   * Reads three bytes as base-100 digits, high first; bytes 2, 15, 90 give 2*10000 + 15*100 + 90 =
   * 21590.
   */
  private int PasaXY(byte[] Inf,int Pos)              //Transforma tres bytes consecutivos a un entero
  {
   return Inf[Pos]*10000 +					//posicion
          Inf[Pos +1]*100 + Inf[Pos +2];
  }

  /**
   * Buf holds the layout settings at fixed offsets 16 to 33, and InfF holds Buf[33] font records
   * of 51 bytes each.
   */
  Desplegar(byte[] Buf,byte[] InfF,int[] ApPag,boolean[] pags,int TotPag,
            IMA[] VIma,int TotIma,byte[] InfImp,String palbus,int[] ppal,Color[] TColor)
  {
   addWindowListener(new WindEvD(this));

   setFocusable(true);

   this.TotPag=TotPag;
   this.TotIma=TotIma;

   this.ApPag=ApPag;
   this.InfImp=InfImp;
   this.ppal=ppal;
   this.pags=pags;
   this.TColor=TColor;
   HayBuscar=false;
   // Search menus and jumps are only enabled when at least one page has a match.
   for(int i=0;i<TotPag;i++)
    if(ppal[i]>0)
    {
     HayBuscar=true;
     break;
    }

   this.VIma=VIma;

   listaActiva=false;

   Orientacion=Buf[16];

   Papel=Buf[17];

   // Paper values are divided by 100 and widened by 10; 21590 becomes 215, then 225.
   PapelAncho=PasaXY(Buf,18)/100;
   PapelAlto=PasaXY(Buf,21)/100;
   PapelAncho+=10;
   PapelAlto+=10;

   MargenAncho=PasaXY(Buf,24)/100;
   MargenAlto=PasaXY(Buf,27)/100;

   Opciones=Buf[30];

   Marco=Buf[31];

   Termino=false;

   FacRed=0.0;

   cmp=null;

   tpa=1; tpal=-1; ipal=0;
   int i,j,k;
   FS=new FontSisinf[10];
   for(i=0;i<10;i++)
    FS[i]=new FontSisinf();
   // The first byte of each 51-byte font record picks which of the ten FS slots it fills, so a
   // record for a slot that repeats overwrites the earlier one.
   for(i=j=0;i<Buf[33];j+=51,i++)
   {
    k=InfF[j];
    FS[k].PasaInfFont(InfF,j);
   }

   // 32 pixels are held back from the screen height given by ParmSis.
   wp=ParmSis.SacarDimX(); hp=ParmSis.SacarDimY()-32;
   Idioma=ParmSis.SacarIdioma();
   // Strings must exist before the title and menus, which index into Strs.
   CreaStrings();

   getContentPane().setLayout(null);

   setResizable(false);
   setForeground(Color.black);
   setBackground(Color.white);
   setTitle(Strs[0]);

   CreaMenu();
   setJMenuBar(MB);

   // The frame is shown before reading insets so they hold the real border sizes; the menu bar
   // height is added to the top so later layout treats the bar as part of the border.
   show();

   inset=getInsets();
   inset.top+=MB.getHeight();

   addKeyListener(this);

   CTam();
  }
  
  /**
   * Sizes and centres the frame for the current zoom and rebuilds the Edicion viewer; it runs at
   * start and after every zoom change, dropping the old viewer first.
   */
  private void CTam()
  {
   if(cmp!=null)
   {
    getContentPane().remove(cmp);
    cmp=null;
   }
    
   int y=0;
   int x=0,w=wp,h=hp;
   boolean scrh=false,scrv=false;
   // Fit-to-width factor: the usable width less 18 pixels, which is the same allowance added for a
   // scrollbar, over the paper width; with 998 usable pixels and PapelAncho 225, 980/225 is about
   // 4.36.
   if(FacRed==0.0)
   {
    int wd=wp-inset.left-inset.right-18;
    FacRed=wd/(PapelAncho*1.0);
   }

   PapelW=(int)(PapelAncho*FacRed);
   PapelH=(int)(PapelAlto*FacRed);

   int wd=wp-inset.left-inset.right;
   int hd=hp-inset.top-inset.bottom;

   // All pages are stacked vertically, so the full content height is TotPag pages.
   h=TotPag*PapelH;
   w=PapelW;
   // Three cases: everything fits, so the frame hugs the content and is centred; content is too
   // tall, so there is a vertical scrollbar at full height, and also a horizontal one if the extra
   // 18 pixels make it too wide; or content is too wide only, so there is a horizontal scrollbar
   // at full width, plus a vertical one if its 18 pixels overflow the height.
   if(h<hd && w<wd)
   {
    scrh=false;
    scrv=false;

    w+=(inset.left+inset.right);
    x=(wp-w)/2;
    h+=(inset.top+inset.bottom);
    y=(hp-h)/2;
   }
   else if(h>hd)
   {
    y=0;
    h=hp;
    scrv=true;
    w+=18;
    if(w>wd)
    {
     scrh=true;
     w=wp;
     x=0;
    }
    else
    {
     w+=(inset.left+inset.right);
     x=(wp-w)/2;
    }
   }
   else if(w>wd)
   {
    x=0;
    w=wp;
    scrh=true;
    h+=18;
    if(h>hp)
    {
     scrv=true;
     h=hp;
     y=0;
    }
    else
    {
     h+=(inset.top+inset.bottom);
     y=(hp-h)/2;
    }
   }

   setBounds(x,y,w,h);
   y=MB.getHeight();
   // w and h become the inner content size the viewer is laid out in.
   w-=inset.left+inset.right;
   h-=inset.top+inset.bottom;

   // Rounds the visible height in pages up; with hd 700 and PapelH 300, 2.33 gives 3, and with
   // PapelH 800 it gives 1.
   double d=(double)hd/PapelH;
   int v=(int)d;
   d-=v;
   TPD=v+(d>0 ? 1:0);
   // With more than one page, at least two pages are treated as visible, since a scroll can show
   // parts of two pages at once.
   if(TPD==1 && TotPag>1)
    TPD++;

   cmp=new Edicion          		//Edicion de archivo
   (this,scrv,scrh,PapelAncho,PapelAlto,PapelW,PapelH,
   TotPag,TPD,FacRed,w,h,InfImp,ApPag,FS,
   ppal,Opciones,TotIma,VIma,TColor);
   getContentPane().add(cmp);

   cmp.setBounds(0,0,w,h);
   show();
  }

  public void Titulo(int pg)
  {
   // Builds a title like "... Page 3 of 12" from the localized prefix and separator.
   setTitle(Strs[27]+pg+Strs[28]+TotPag);
  }

  /**
   * Turns true only after the Escape or close path has disposed of the window.
   */
  public boolean Termina(){return Termino;}

  /**
   * Stores a menu title at pos and its shortcut hint at pos+mx; vecs is sized 2*mx only on the
   * first call after being set to null, so CreaMenu resets it before each menu.
   */
  private void agstr(int mx,int pos,String tit,String acc)
  {
   if(vecs==null) vecs=new String[mx*2];
   vecs[pos]=tit;
   vecs[pos+mx]=acc;
  }

  /**
   * Gives each item a shortcut hint aligned to one column: it measures the widest title, adds 10,
   * then pads each title with spaces until its advance reaches that width before appending the
   * hint. With a widest title of 120 pixels, every hint starts at 130 or just past it.
   */
  private void AgregarMenu(JMenuBar MB,JMenu M,JMenuItem[] L,int mx,Font fn,FontRenderContext fr)
  {
   float lm=0;
   int i;
   for(i=0;i<mx;i++)
   {
    TextLayout tl=new TextLayout(vecs[i],fn,fr);
    float tm=tl.getAdvance();
    tl=null;
    if(tm>lm)
     lm=tm;
   }
   lm+=10;

   for(i=0;i<mx;i++)
   {
    String t=vecs[i];
    // A title starting with '-' becomes a separator and leaves L[i] null.
    if(t.charAt(0)=='-')
     M.addSeparator();
    else
    {
     if(vecs[i+mx]!=null)
     {
      while(true)
      {
       TextLayout tl=new TextLayout(t,fn,fr);
       float tm=tl.getAdvance();
       tl=null;
       if(tm>=lm)
       {
        t=t+vecs[i+mx];
        break;
       }
       t=t+" ";
      }
     }
     L[i]=new JMenuItem(t);
     L[i].addActionListener(this);
     M.add(L[i]);
    }
   }
   if(MB!=null) MB.add(M);
  }

  /**
   * Menus go onto the bar in the order Pages, List, Size, Find, Clipboard, Save, Controls; the LX
   * indexes (0, 4, 3, 2, 5, 6, 1) are what actionPerformed uses to tell items apart.
   */
  private void CreaMenu()
  {
   int MxM=7;
   Font fontx=new Font("Dialog", Font.PLAIN, 12);
   JMenu[] MX=new JMenu[MxM];
   LX=new JMenuItem[MxM][];
   
   MB=new JMenuBar();
   MB.setFont(fontx);
   // A Graphics from the main window is taken only for its font render context, used to measure
   // menu text.
   Graphics2D g=(Graphics2D)Listado.Ventana.getGraphics();
   FontRenderContext fr=g.getFontRenderContext();
   
   MX[0]=new JMenu(Strs[1]);
   
   vecs=null;
   LX[0]=new JMenuItem[5];
   agstr(5,0,Strs[2],Strs[3]);
   agstr(5,1,Strs[4],Strs[5]);
   agstr(5,2,"-",null);
   agstr(5,3,Strs[6],Strs[7]);
   agstr(5,4,Strs[8],Strs[9]);
   AgregarMenu(MB,MX[0],LX[0],5,fontx,fr);

   if(TotPag==0)
    MX[0].setEnabled(false);

   // With a single page, page forward and back have nothing to do.
   if(TotPag==1)
   {
    LX[0][0].setEnabled(false);
    LX[0][1].setEnabled(false);
   }

   HayLista=(Opciones & 32)!=0;
   MX[4]=new JMenu(Strs[10]);

   vecs=null;
   LX[4]=new JMenuItem[4];
   agstr(4,0,Strs[11],"(Shift + L)");
   agstr(4,1,"-",null);
   agstr(4,2,Strs[12],"(+)");
   agstr(4,3,Strs[13],"(-)");
   AgregarMenu(MB,MX[4],LX[4],4,fontx,fr);

   if(TotPag==0 || !HayLista)
    MX[4].setEnabled(false);

   MX[3]=new JMenu(Strs[14]);

   vecs=null;
   LX[3]=new JMenuItem[12];
   agstr(12,0,Strs[15],"(Shift + P)");
   agstr(12,1,"-",null);
   agstr(12,2,"1.000 X",null);
   agstr(12,3,"1.250 X",null);
   agstr(12,4,"1.350 X",null);
   agstr(12,5,"1.500 X",null);
   agstr(12,6,"1.750 X",null);
   agstr(12,7,"2.000 X",null);
   agstr(12,8,"2.250 X",null);
   agstr(12,9,"2.500 X",null);
   agstr(12,10,"2.750 X",null);
   agstr(12,11,"3.000 X",null);
   AgregarMenu(MB,MX[3],LX[3],12,fontx,fr);

   if(TotPag==0)
    MX[3].setEnabled(false);

   MX[2]=new JMenu(Strs[16]);

   vecs=null;
   LX[2]=new JMenuItem[5];
   agstr(5,0,Strs[17],Strs[18]);
   agstr(5,1,Strs[19],Strs[20]);
   agstr(5,2,"-",null);
   agstr(5,3,Strs[21],Strs[22]);
   agstr(5,4,Strs[23],Strs[24]);
   AgregarMenu(MB,MX[2],LX[2],5,fontx,fr);

   if(TotPag==0 || !HayBuscar)
    MX[2].setEnabled(false);

   HayClipb=(Opciones & 16)!=0;
   MX[5]=new JMenu(Strs[36]);

   vecs=null;
   LX[5]=new JMenuItem[8];
   agstr(8,0,Strs[37],Strs[38]);
   agstr(8,1,Strs[39],Strs[40]);
   agstr(8,2,"-",null);
   agstr(8,3,Strs[41],Strs[42]);
   agstr(8,4,Strs[43],Strs[44]);
   agstr(8,5,"-",null);
   agstr(8,6,Strs[45],Strs[46]);
   agstr(8,7,Strs[47],Strs[48]);
   AgregarMenu(MB,MX[5],LX[5],8,fontx,fr);

   if(TotPag==1)
   {
    LX[5][1].setEnabled(false);
    LX[5][4].setEnabled(false);
   }

   if(TotPag==0 || !HayClipb)
    MX[5].setEnabled(false);

   // The selection exports start disabled; InicioFinRec switches them on and off.
   LX[5][6].setEnabled(false);
   LX[5][7].setEnabled(false);

   MX[6]=new JMenu(Strs[49]);

   vecs=null;
   LX[6]=new JMenuItem[5];
   agstr(5,0,Strs[50],Strs[51]);
   agstr(5,1,Strs[52],Strs[53]);
   agstr(5,2,"-",null);
   agstr(5,3,Strs[54],Strs[55]);
   agstr(5,4,Strs[56],Strs[57]);
   AgregarMenu(MB,MX[6],LX[6],5,fontx,fr);

   if(TotPag==1)
   {
    LX[6][1].setEnabled(false);			
    LX[6][4].setEnabled(false);
   }

   if(TotPag==0 || !HayClipb)
    MX[6].setEnabled(false);

   MX[1]=new JMenu(Strs[25]);

   vecs=null;
   LX[1]=new JMenuItem[1];
   agstr(1,0,Strs[26],"(ESC)");
   AgregarMenu(MB,MX[1],LX[1],1,fontx,fr);

   setJMenuBar(MB);
   getContentPane().add(MB);
  }

  /**
   * Fills Strs in Spanish or English by Idioma; the indexes are fixed and are shared with
   * CreaMenu, Titulo and Lista, so both language blocks must keep the same slots.
   */
  private void CreaStrings()
  {
   Strs=new String[58];
   mne=new int[58];
   if(Idioma)
   {
    Strs[0]=new String("SISINF -- Desplegado gráfico de un archivo");
    Strs[1]=new String("Páginas");
     Strs[2]=new String("Avance de Página");
     Strs[3]=new String("(Shift + AvPág)");
     Strs[4]=new String("Regreso de Página");
     Strs[5]=new String("(Shift + RePág)");
     Strs[6]=new String("Avance de Pantalla");
     Strs[7]=new String("(AvPág)");
     Strs[8]=new String("Regreso de Pantalla");
     Strs[9]=new String("(RePág)");
    Strs[10]=new String("Lista");
     Strs[11]=new String("Editar lista");
     Strs[12]=new String("Agregar página");
     Strs[13]=new String("Quitar página");
    Strs[14]=new String("Tamaño");
     Strs[15]=new String("Ajustar a pantalla");
    Strs[16]=new String("Buscar");
     Strs[17]=new String("Buscar Siguiente");
     Strs[18]=new String("(Shift + Abajo)");
     Strs[19]=new String("Buscar Anterior");
     Strs[20]=new String("(Shift + Arriba)");
     Strs[21]=new String("Primera ocurrencia");
     Strs[22]=new String("(Shift + Inicio");
     Strs[23]=new String("Ultima ocurrencia");
     Strs[24]=new String("(Shift + Fín)");
    Strs[25]=new String("Controles");
     Strs[26]=new String("Terminar");
    Strs[27]=new String("SISINF -- Desplegar archivo -- Página ");
    Strs[28]=new String(" de ");
    Strs[29]=new String("Todas");
    mne[29]=KeyEvent.VK_T;
    Strs[30]=new String("Actual");
    mne[30]=KeyEvent.VK_A;
    Strs[31]=new String("Ninguna");
    mne[31]=KeyEvent.VK_N;
    Strs[32]=new String("Lista");
    mne[32]=KeyEvent.VK_L;
    Strs[33]=new String("Lista de p\u00e1ginas a imprimir - Seleccione las deseadas");
    Strs[34]=new String("De la");
    Strs[35]=new String("a la");
    Strs[36]=new String("Portapapeles");
     Strs[37]=new String("Página actual como RTF");
     Strs[38]=new String("(Alt + Inicio)");
     Strs[39]=new String("Todas las páginas como RTF");
     Strs[40]=new String("(Alt + Fín)");
     Strs[41]=new String("Página actual como ASCII");
     Strs[42]=new String("(Alt + Shift + Inicio)");
     Strs[43]=new String("Todas las páginas como ASCII");
     Strs[44]=new String("(Alt + Shift + Fín)");
     Strs[45]=new String("Selección como RTF");
     Strs[46]=new String("(Ctrl + Ins)");
     Strs[47]=new String("Selección como ASCII");
     Strs[48]=new String("(Ctrl + Shift + Ins)");
    Strs[49]=new String("Guardar");
     Strs[50]=new String("Página actual como RTF");
     Strs[51]=new String("(Crtl + Inicio)");
     Strs[52]=new String("Todas las páginas como RTF");
     Strs[53]=new String("(Crtl + Fín)");
     Strs[54]=new String("Página actual como ASCII");
     Strs[55]=new String("(Crtl + Shift + Inicio)");
     Strs[56]=new String("Todas las páginas como ASCII");
     Strs[57]=new String("(Crtl + Shift + Fín)");
   }
   else
   {
    Strs[0]=new String("SISINF -- Graphical display from a file");
    Strs[1]=new String("Pages");
     Strs[2]=new String("Forwards");
     Strs[3]=new String("(Shift + PageDown)");
     Strs[4]=new String("Backwards");
     Strs[5]=new String("(Shift + PageUp)");
     Strs[6]=new String("Screen forwards");
     Strs[7]=new String("(PageDown)");
     Strs[8]=new String("Screen backwards");
     Strs[9]=new String("(PageUp)");
    Strs[10]=new String("List");
     Strs[11]=new String("Edit list");
     Strs[12]=new String("Add page");
     Strs[13]=new String("Remove page");
    Strs[14]=new String("Size");
     Strs[15]=new String("Adjust to screen");
    Strs[16]=new String("Find");
     Strs[17]=new String("Find next");
     Strs[18]=new String("(Shift + Down)");
     Strs[19]=new String("Find previous");
     Strs[20]=new String("(Shift + Up)");
     Strs[21]=new String("First match");
     Strs[22]=new String("(Shift + Home)");
     Strs[23]=new String("Next match");
     Strs[24]=new String("(Shift + End)");
    Strs[25]=new String("Controls");
     Strs[26]=new String("Exit");
    Strs[27]=new String("SISINF -- File display -- Page ");
    Strs[28]=new String(" from ");
    Strs[29]=new String("All");
    mne[29]=KeyEvent.VK_A;
    Strs[30]=new String("Current");
    mne[30]=KeyEvent.VK_C;
    Strs[31]=new String("None");
    mne[31]=KeyEvent.VK_N;
    Strs[32]=new String("List");
    mne[32]=KeyEvent.VK_L;
    Strs[33]=new String("List of printable pages - Select the ones you want");
    Strs[34]=new String("From");
    Strs[35]=new String("to");
    Strs[36]=new String("Clipboard");
     Strs[37]=new String("Actual page as RTF");
     Strs[38]=new String("(Alt + Home)");
     Strs[39]=new String("All pages as RTF");
     Strs[40]=new String("(Alt + End)");
     Strs[41]=new String("Actual page as ASCII");
     Strs[42]=new String("(Alt + Shift + Home)");
     Strs[43]=new String("All pages as ASCII");
     Strs[44]=new String("(Alt + Shift + End)");
     Strs[45]=new String("Selection as RTF");
     Strs[46]=new String("(Ctrl + Ins)");
     Strs[47]=new String("Selection as ASCII");
     Strs[48]=new String("(Ctrl + Shift + Ins)");
    Strs[49]=new String("Save");
     Strs[50]=new String("Actual page as RTF");
     Strs[51]=new String("(Ctrl + Home)");
     Strs[52]=new String("All pages as RTF");
     Strs[53]=new String("(Ctrl + End)");
     Strs[54]=new String("Actual page as ASCII");
     Strs[55]=new String("(Ctrl + Shift + Home)");
     Strs[56]=new String("All pages as ASCII");
     Strs[57]=new String("(Ctrl + Shift + End)");
   }
  }

  /**
   * Records the new search position and has the viewer show that match.
   */
  private void AjustaPagBus(int pag,int pal)
  {
   ipal=pag; tpal=pal;
   cmp.AjustaPosEsp(pag,pal);
  }

  /**
   * Moves through matches page by page using ppal counts, and returns at once if no page has any.
   */
  private void BuscarPalabra(int tpbusc)   //0 Ninguna
                                           //1 Siguiente
                                           //2 Anterior
                                           //3 Primera
                                           //4 Ultima
  {
   if(!HayBuscar) return;

   switch(tpbusc)
   {
    case 0://Ninguna
     break;
    case 1://Siguiente
     {
      // At the last match of the page, it looks for the next page with matches and stays put if
      // none follows; at the start, with ipal 0, tpal -1 and ppal[0] 0, the test is true and the
      // search begins at page 1.
      if(tpal+1==ppal[ipal])
      {
       for(int i=ipal+1;i<TotPag;i++)
        if(ppal[i]>0)
        {
         AjustaPagBus(i,0);
         break;
        }
      }
      else
       AjustaPagBus(ipal,tpal+1);
     }
     break;
    case 2://Anterior
     {
      // Nothing has been visited yet, so there is no previous match.
      if(tpal==-1)
       break;
      // At the first match of a page, it jumps to the last match of the nearest earlier page that
      // has any.
      if(tpal==0)
      {
       if(ipal>0)
        for(int i=ipal-1;i>=0;i--)
        {
         if(ppal[i]>0)
         {
          AjustaPagBus(i,ppal[i]-1);
          break;
         }
        }
      }
      else
       AjustaPagBus(ipal,tpal-1);
     }
     break;
    case 3://Primera
     {
      for(int i=0;i<TotPag;i++)
       if(ppal[i]>0)
       {
        AjustaPagBus(i,0);
        break;
       }
     }
     break;
    case 4://Ultima
     {
      for(int i=TotPag-1;i>=0;i--)
       if(ppal[i]>0)
       {
        AjustaPagBus(i,ppal[i]-1);
        break;
       }
     }
    default:
   }
  }

  /**
   * Single dispatcher for keys, menus and window close: num picks the key (1 Home, 2 End, 3 Left,
   * 4 Right, 5 Up, 6 Down, 7 PageUp, 8 PageDown, 9 Escape, 10 L, 11 minus, 12 plus, 13 P, 14
   * Insert, 15 Delete) and the flags pick the variant. Nothing runs while the page list dialog is
   * open.
   */
  private void ControlMenu(int num,boolean shift,boolean alt,boolean ctrl)
  {
   if(listaActiva) return;
   switch (num)
   {
    case 1://Home
     // Shift jumps to the first match, Alt exports the current page as RTF, Alt+Shift as ASCII,
     // and ctrl chooses saving over the clipboard; with neither Shift nor Alt it scrolls.
     if(shift && !alt)
      BuscarPalabra(3);
     else if(!shift && alt)
      PonClip(1,true,ctrl);
     else if(shift && alt)
      PonClip(1,false,ctrl);
     else if(!shift && !alt)
      cmp.AjustaPos(1);

     break;
    case 2://End
     if(shift && !alt)
      BuscarPalabra(4);
     else if(!shift && alt)
      PonClip(2,true,ctrl);
     else if(shift && alt)
      PonClip(2,false,ctrl);
     else if(!shift && !alt)
      cmp.AjustaPos(2);

     break;
    case 3://Left Key
     // Left and right scroll only when neither Shift nor Alt is held.
     if((shift && !alt) || shift || alt)
      return;
     cmp.AjustaPos(10);   //Izquierda
     break;
    case 4://Right Key
     if((shift && !alt) || shift || alt)
      return;
     cmp.AjustaPos(11);   //Derecha
     break;
    case 5://Up Key
     if(shift && !alt)
      BuscarPalabra(2);
     else if(!shift && !alt)
      cmp.AjustaPos(3);

     break;
    case 6://Down Key
     if(shift && !alt)
      BuscarPalabra(1);
     else if(!shift && !alt)
      cmp.AjustaPos(4);
      
     break;
    case 7://PageUp
     if(shift && !alt)
      cmp.AjustaPos(7);   //Regreso de pagina
     else if(!shift && !alt)
      cmp.AjustaPos(5);   //Regreso de pantalla
      
     break;
    case 8://PageDown
     if(shift && !alt)
      cmp.AjustaPos(8);   //Avance de pagina
     else if(!shift && !alt)
      cmp.AjustaPos(6);
     break;
    case 9:   //Escape
     if((shift && !alt) || shift || alt)
      return;

     // Termino is set before dispose so a caller polling Termina sees the end.
     LX=null;
     Termino=true;

     dispose();   //Termina
     break;

    case 10:   //Editar lista
     if(shift && !alt)
      if((Opciones & 32)!=0)
       EditaLista();
      break;
    case 11:   //Quitar pagina de lista
     if(!shift && !alt)
      if((Opciones & 32)!=0)
       ListaAgrQui(false);
     break;
    case 12:   //Agregar pagina a lista
     if(!shift && !alt)
      if((Opciones & 32)!=0)
       ListaAgrQui(true);
     break;
    case 13:   //Reducir Agrandar
     // Shift+P sets the zoom to 0, so CTam refits the page to the window width.
     if(shift && !alt)
     ReducirAgrandar(0);
     break;


    // Insert copies the selection to the clipboard, RTF without Shift and ASCII with it; ctrl is
    // not consulted here.
    case 14:   //Poner seleccion en clipboard, RTF o ASCII (shift)
     if(!shift && !alt)
      PonClip(3,true,false);
     else if(shift && !alt)
      PonClip(3,false,false);

    case 15:
     break; 
   }
  }

  /**
   * Maps each menu item to the ControlMenu code and modifier flags of its shortcut, so both follow
   * one path; zoom levels call ReducirAgrandar directly and check listaActiva themselves because
   * they skip ControlMenu.
   */
  public void actionPerformed(ActionEvent e)
  {
   for(int k=0;k<LX[0].length;k++)   //Menu 0
   if(e.getSource()==LX[0][k])
   {
    switch(k)
    {
     case 0: //Avance de pagina
      ControlMenu(8,true,false,false);
      return;
     case 1: //Regreso de pagina
      ControlMenu(7,true,false,false);
      return;
     case 2: //Guion
      return;
     case 3: //Avance de Pantalla
      ControlMenu(8,false,false,false);
      return;
     case 4: //Regreso de Pantalla
      ControlMenu(7,false,false,false);
      return;
     case 5: //Guion
      return;
     case 6: //Primera
      ControlMenu(1,false,false,false);
      return;
     case 7: //Ultima
      ControlMenu(2,false,false,false);
      return;
    }
   }

   for(int k=0;k<LX[1].length;k++) //Menu 1
   if(e.getSource()==LX[1][k])
    switch(k)
    {
     case 0: //Terminar
      ControlMenu(9,false,false,false);
      return;
    }

   if(HayBuscar)
   for(int k=0;k<LX[2].length;k++)
   if(e.getSource()==LX[2][k])
   {
    switch(k)
    {
     case 0://Siguiente
      ControlMenu(6,true,false,false);  //Abajo
      return;
     case 1://Anterior
      ControlMenu(5,true,false,false);  //Arriba
      return;
     case 2://Guion
      return;
     case 3://Primera
      ControlMenu(1,true,false,false);  //Inicio
      return;
     case 4://Ultima
      ControlMenu(2,true,false,false);  //Fin
      return;
    }
   }

   for(int k=0;k<LX[3].length;k++)
   if(e.getSource()==LX[3][k])
   {
    switch(k)
    {
     case 0://Ajustar a pantalla
      ControlMenu(13,true,false,false);
      return;
     case 1://Guion
      return;
     case 2://1.000 X
      if(!listaActiva)
       ReducirAgrandar(1.0);
      return;
     case 3://1.250 X
      if(!listaActiva)
       ReducirAgrandar(1.25);
      return;
     case 4://1.350 X
      if(!listaActiva)
       ReducirAgrandar(1.35);
      return;
     case 5://1.500 X
      if(!listaActiva)
       ReducirAgrandar(1.5);
      return;
     case 6://1.750 X
      if(!listaActiva)
       ReducirAgrandar(1.75);
      return;
     case 7://2.000 X
      if(!listaActiva)
       ReducirAgrandar(2.0);
      return;
     case 8://2.250 X
      if(!listaActiva)
       ReducirAgrandar(2.25);
      return;
     case 9://2.500 X
      if(!listaActiva)
       ReducirAgrandar(2.5);
      return;
     case 10://2.750 X
      if(!listaActiva)
       ReducirAgrandar(2.75);
      return;
     case 11://3.000 X
      if(!listaActiva)
       ReducirAgrandar(3.0);
      return;
    }
   }

   if(HayLista)
   for(int k=0;k<LX[4].length;k++)
   if(e.getSource()==LX[4][k])
   {
    switch(k)
    {
     case 0://Editar Lista
      ControlMenu(10,true,false,false);
      return;
     case 1://Guion
      return;
     case 2://Agregar pagina a lista
      ControlMenu(12,false,false,false);
      return;
     case 3://Quitar pagina de lista
      ControlMenu(11,false,false,false);
      return;
    }
   }

   for(int k=0;k<LX[5].length;k++)   //Portapapeles (alt)
   if(e.getSource()==LX[5][k])
   {
    switch(k)
    {
     case 0:   //Pag actual RTF
      ControlMenu(1,false,true,false);
      return;
     case 1:   //Todas las paginas RTF
      ControlMenu(2,false,true,false);
      return;
     case 2:   //Guion
      return;
     case 3:   //Pag actual ASCII
      ControlMenu(1,true,true,false);
      return;
     case 4:   //Todas las paginas ASCII
      ControlMenu(2,true,true,false);
      return;
     case 5:   //Guion
      return;
     case 6:   //Seleccion RTF
      ControlMenu(14,false,false,true);
      return;
     case 7:   //Seleccion ASCII
      ControlMenu(14,true,false,true);
      return;
    }
   }

   for(int k=0;k<LX[6].length;k++)   //Archivo (ctrl)
   if(e.getSource()==LX[6][k])
   {
    switch(k)
    {
     case 0:   //Pag actual RTF
      ControlMenu(1,false,true,true);
      return;
     case 1:   //Todas las paginas RTF
      ControlMenu(2,false,true,true);
      return;
     case 2:   //Guion
      return;
     case 3:   //Pag actual ASCII
      ControlMenu(1,true,true,true);
      return;
     case 4:   //Todas las paginas ASCII
      ControlMenu(2,true,true,true);
      return;
    }
   }
  }

  /**
   * Modifier state is tracked here in fields because ControlMenu receives it as explicit flags.
   */
  public void keyTyped(KeyEvent e){}

  public void keyPressed(KeyEvent e)
  {
   switch(e.getKeyCode())
   {
    case KeyEvent.VK_SHIFT:
     shift=true;
     break;
    case KeyEvent.VK_CONTROL:
     ctrl=true;
     break;
    case KeyEvent.VK_ALT:
     alt=true;
     break;

    case KeyEvent.VK_ESCAPE:
     ControlMenu(9,shift,alt,ctrl);
     break;
    case KeyEvent.VK_DOWN:
     ControlMenu(6,shift,alt,ctrl);
     break;
    case KeyEvent.VK_UP:
     ControlMenu(5,shift,alt,ctrl);
     break;
    case KeyEvent.VK_LEFT:
     ControlMenu(3,shift,alt,ctrl);
     break;
    case KeyEvent.VK_RIGHT:
     ControlMenu(4,shift,alt,ctrl);
     break;
    case KeyEvent.VK_PAGE_DOWN:
     ControlMenu(8,shift,alt,ctrl);
     break;
    case KeyEvent.VK_PAGE_UP:
     ControlMenu(7,shift,alt,ctrl);
     break;
    case KeyEvent.VK_HOME:
     ControlMenu(1,shift,alt,ctrl);
     break;
    case KeyEvent.VK_END:
     ControlMenu(2,shift,alt,ctrl);
     break;

    case KeyEvent.VK_P:
     ControlMenu(13,shift,alt,ctrl);
     break;
    case KeyEvent.VK_PLUS:
     ControlMenu(12,shift,alt,ctrl);
     break;
    case KeyEvent.VK_MINUS:
     ControlMenu(11,shift,alt,ctrl);
     break;

    case KeyEvent.VK_L:
     ControlMenu(10,shift,alt,ctrl);
     break;

    case KeyEvent.VK_DELETE:
     ControlMenu(15,shift,alt,ctrl);
     break;
    case KeyEvent.VK_INSERT:
     ControlMenu(14,shift,alt,ctrl);
     break;
   }
  }

  public void keyReleased(KeyEvent e)
  {
   switch(e.getKeyCode())
   {
    case KeyEvent.VK_SHIFT:
     shift=false;
     break;
    case KeyEvent.VK_CONTROL:
     ctrl=false;
     break;
    case KeyEvent.VK_ALT:
     alt=false;
     break;
   }
  }

  /**
   * Routes the window close button through the Escape action so Termino is set the same way.
   */
  static class WindEvD extends WindowAdapter
  {
   final Desplegar outer;

   WindEvD(Desplegar desplegar)
   {
    outer=desplegar;
   }

   public void windowClosing(WindowEvent e)
   {
    outer.ControlMenu(9,false,false,false);
   }
  }

  /**
   * Any value replaces the zoom and rebuilds the viewer; 0 means fit to width.
   */
  private void ReducirAgrandar(double valor)
  {
   FacRed=valor;
   CTam();
  }

  /**
   * Disables this frame and opens the Lista dialog on the current page; ListaFin is the
   * counterpart that stores the dialog's result in tpa and enables the frame again.
   */
  private void EditaLista()
  {
   if(!HayLista) return;
   setEnabled(false);
   lista=new Lista(this,tpa,pags,cmp.NumPag(),Strs,mne);
   listaActiva=true;
   lista.setEnabled(true);
   lista.setVisible(true);
  }

  public void ListaFin(int tp)
  {
   if(!HayLista) return;
   tpa=tp;
   setEnabled(true);
   listaActiva=false;
  }

  /**
   * NumPag is one-based, hence the minus one; the flag decides whether the page goes into the
   * all-pages export.
   */
  private void ListaAgrQui(boolean agregar)
  {
   if(!HayLista) return;
   pags[cmp.NumPag()-1]=agregar;
  }
  
  /**
   * Returns null when the exporter reports an error on creation, so PonClip can stop before
   * loading pages.
   */
  private ClipRTF IniciaRTF(boolean esarch,boolean esrtf)
  {
   ClipRTF ds;
   ds=new ClipRTF
   (this,InfImp,FS,Papel,
   PapelAncho,PapelAlto,MargenAncho,MargenAlto,Marco,Orientacion,esarch,FS[0].PuntosX,
   true,null,getGraphics(),VIma,Opciones);
   int error=ds.HayError();
   if(error>0)
   {
    ds=null;
    return null;
   }
   return ds;
  }
  
  private ClipASCII IniciaASCII(boolean esarch)
  {
   ClipASCII ds;
   ds=new ClipASCII
   (this,InfImp,FS,Papel,
   PapelAncho,PapelAlto,MargenAncho,MargenAlto,Marco,Orientacion,esarch,FS[0].PuntosX,
   true,null,false);
   if(ds==null) return null;
   if(ds.HayError()>0)
   {
    ds=null;
    return null;
   }
   return ds;
  }
  
  /**
   * Exports through ClipRTF or ClipASCII; esarch is passed to the exporter and comes from the ctrl
   * flag. It returns false only when exports are off or the exporter fails to start, and true once
   * pages were handed over, even if loading then failed; Fin runs only when no error was reported.
   */
  private boolean PonClip(int v,boolean esrtf,boolean esarch)   //v=1 Actual
                                                   //v=2 Todas
                                                   //v=3 Seleccion
  {
   if(!HayClipb) return false;         //No puede operar con Clipboard
   boolean rg=false;
   
   switch(v)
   {
    case 1:
     {
      int ap;
      if(esrtf)
      {
       ClipRTF ds;
       if((ds=IniciaRTF(esarch,esrtf))==null) return false;
       ap=ApPag[cmp.NumPag()-1];
       ds.CargaPagina(ap,-1,-1,0);
       if(ds.HayError()==0)
        ds.Fin();
       rg=true;
       ds=null;
      }
      else
      {
       ClipASCII ds;
       if((ds=IniciaASCII(esarch))==null) return false;
       ap=ApPag[cmp.NumPag()-1];
       ds.CargaPagina(ap,-1,-1,0);
       if(ds.HayError()==0)
        ds.Fin();
       rg=true;
       ds=null;
      }
     }
     break;
    case 2:
     {
      int ap;
      if(esrtf)
      {
       ClipRTF ds;
       if((ds=IniciaRTF(esarch,esrtf))==null) return false;
       // Only pages flagged in pags are exported; BrincaHoja adds a page break after each one
       // except the last page index.
       for(int i=0;i<TotPag;i++)
        if(pags[i])
        {
         ap=ApPag[i];
         ds.CargaPagina(ap,-1,-1,0);
         if(ds.HayError()>0)
          break;
         if(i<TotPag-1)
          ds.BrincaHoja();
         if(ds.HayError()>0)
          break;
        }
       if(ds.HayError()==0)
        ds.Fin();
       rg=true;
       ds=null;
      }
      else
      {
       ClipASCII ds;
       if((ds=IniciaASCII(esarch))==null) return false;
       for(int i=0;i<TotPag;i++)
        if(pags[i])
        {
         ap=ApPag[i];
         ds.CargaPagina(ap,-1,-1,0);
         if(ds.HayError()>0)
          break;
         if(i<TotPag-1)
          ds.BrincaHoja();
         if(ds.HayError()>0)
          break;
        }
       if(ds.HayError()==0)
        ds.Fin();
       rg=true;
       ds=null;
      }
     }
     break;
    case 3:
     {
      int ap,msxi,msxf,msyi,msyf;
      // The selection rectangle is in screen pixels, so each edge is divided by FacRed to get
      // paper units; with FacRed 2.0, ry 100 and rh 50, rows 50 to 75 are exported.
      ap=ApPag[cmp.NumPagEsp()-1];
      msxi=cmp.rx;
      msxf=cmp.rx+cmp.rw;
      msyi=cmp.ry;
      msyf=cmp.ry+cmp.rh;
      msxi=(int)(msxi/FacRed);
      msxf=(int)(msxf/FacRed);
      msyi=(int)(msyi/FacRed);
      msyf=(int)(msyf/FacRed);
      int avp=(int)(cmp.avp/FacRed);
      if(esrtf)
      {
       ClipRTF ds;
       if((ds=IniciaRTF(esarch,true))==null) return false;
       ds.CargaPagina(ap,msyi,msyf,avp);
       if(ds.HayError()==0)
        ds.Fin();
       rg=true;
       ds=null;
      }
      else
      {
       ClipASCII ds;
       if((ds=IniciaASCII(esarch))==null) return false;
       ds.CargaPagina(ap,msyi,msyf,avp);
       if(ds.HayError()==0)
        ds.Fin();
       rg=true;
       ds=null;
      }
     }
    default:
   }
   // Every export that gets this far tells the viewer to end its selection.
   cmp.FinRec();
   return rg;
  }

  /**
   * Enables or disables the two selection export items in the Clipboard menu, which start
   * disabled.
   */
  public void InicioFinRec(boolean ini)
  {
   LX[5][6].setEnabled(ini);
   LX[5][7].setEnabled(ini);
  }
}
