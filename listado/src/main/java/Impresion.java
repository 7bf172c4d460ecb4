/*
 * Prints a report described by byte buffers through the Java print API. The constructor decodes a
 * job header, keeps only the selected page offsets when asked, builds solid and line color tables
 * and loads the font slots. Imprimir then sizes the paper, appends this object to a Book for
 * TotPag pages and runs the PrinterJob. The print system calls print once or more per page index,
 * and each call replays that page's opcode stream from InfImp, starting at ApPag[pag]. Errors
 * found while drawing cancel the job and leave a code in Error, which Imprimir returns.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.HashMap;
import java.util.Map;

/**
 * Every page of the Book is rendered by this one instance, so the fields set in the constructor
 * and in Imprimir are shared by all print calls.
 */
class Impresion implements Printable {
    /**
     * Each entry is an offset into InfImp where one page's commands begin; only entries 0 to
     * TotPag-1 are read.
     */
    private int[] ApPag; // Direccion de informacion de las paginas
    private byte[] InfImp; // Informacion de las paginas
    private int TotPag; // Total de paginas de la impresora
    private int TotIma; // Numero de imagenes  
    private IMA[] VIma; // Clases de imagenes
       
    private int TipoImp;  // Tipo de impresora
    private String Nombre; // Nombre del job
    private int OpCPF; // Opciones de impresion (1-Usar numero de copias)
    private int Copias; // Numero de copias
    private int Prioridad; // Prioridad
    private String Forma; // Nombre forma
    private int Orientacion; // Orientacion (1-Vertical, otro-Horizontal)
    private int Papel;  // Tipo de papel (1 a 6-Tamanos fijos, 7-Alimentador)
    private int PapelAncho; // Papel Ancho
    private int PapelAlto;  // Papel Largo
    private int MargenAlto; // Margen superior
    private int MargenAncho; // Margen izquierdo
    
    private int Opciones;  // Opcion 1-Marco 2-Alto Contraste 4/8-B/N o Nivel de Gris 32-Solo paginas seleccionadas
    private int Marco;  // Marco 0-FreeMove 1-Fino 2-Grueso 3-Doble
    private int CI; // Si es mayor que 1, desplaza en X (CI-1) anchos de caracter del font 0
    private double DespCI; // Desplazamiento en X
    private double PorMargen; // Porcentaje de margen en alto
    private FontSisinf[] FS; // Fonts Sisinf
    private boolean FSDef; // Si define fonts
    
    private PrinterJob PJ;
    private Book BK;
    private Paper PA;
    private PageFormat PF;
    private int Error; // Resultado de la impresión
    
    /**
     * The three tables are read in parallel: entry i of each gives the red, green and blue of base
     * color i, for 16 base colors.
     */
    private final int[] Rojo =   {0x00,0x00,0x00,0x00,0x80,0x80,0x80,0xC0,0x80,0x00,0x00,0x00,0xff,0xff,0xff,0xff};
    private final int[] Verde =  {0x00,0x00,0x80,0x80,0x00,0x00,0x80,0xC0,0x80,0x00,0xff,0xff,0x00,0x00,0xff,0xff};
    private final int[] Azul =   {0x00,0x80,0x00,0x80,0x00,0x80,0x00,0xC0,0x80,0xff,0x00,0xff,0x00,0xff,0x00,0xff};

    /**
     * Slots 0-15 hold the base colors and slot 20 onward holds the colors passed in TCRGB, so
     * TCRGB may hold at most 20 colors; other slots stay null.
     */
    private Color[] TColor; //Tabla de colores solidos
    /**
     * Used for rules and blank areas drawn by opcodes 20-23, so high contrast and gray modes can
     * set them apart from text colors.
     */
    private Color[] TColorL; //Tabla de colores para lineas
    
    Impresion(byte[] Buf, byte[] InfF, int[] ApPag, boolean[] SeImp, int TotPag, IMA[] VIma, int TotIma, byte[] InfImp, Color[] TCRGB)
    {
        // Header layout: byte 0 printer type, 1-6 job name, 7 options, 8 copies, 9 priority, 10-15
        // form name, 16 orientation, 17 paper, 18-29 four 3-byte sizes, 30 options, 31 frame, 32
        // CI, 33 font count.
        TipoImp = Buf[0];
        Nombre = new String(Buf, 1, 6);
        OpCPF = Buf[7];
        Copias = Buf[8];
        Prioridad = Buf[9];
        Forma = new String(Buf, 10, 6);
        Orientacion = Buf[16];
        Papel = Buf[17];
        // Sizes come as three base-100 digits, and integer division by 100 drops the last one;
        // bytes 6, 12, 0 give 61200, then 612.
        PapelAncho = PasaXY(Buf,18)/100;
        PapelAlto = PasaXY(Buf, 21)/100;
        MargenAncho = PasaXY(Buf, 24)/100;
        MargenAlto = PasaXY(Buf, 27)/100;
        Opciones = Buf[30];
        Marco = Buf[31];
        CI = Buf[32];
        DespCI = 0.0;
        // The factor from ParmSis.SacarMargen scales the top offset of the printable area in
        // Imprimir.
        PorMargen = ParmSis.SacarMargen();
               
        this.InfImp = InfImp;
        this.TotIma = TotIma;
        this.VIma = VIma;
        
        // With bit 0x20, only pages whose SeImp flag is set are kept, compacted to the front:
        // SeImp {true,false,true} with offsets {a,b,c} yields {a,c} and TotPag 2. The array keeps
        // its full length, but the tail is never reached because TotPag shrinks.
        if ((Opciones & 0x20) != 0) {
            this.ApPag = new int[TotPag];
            int i = 0;
            for (int j = 0; j < TotPag; j++) {
                if (SeImp[j]) {
                    this.ApPag[i] = ApPag[j];
                    i++;
                }
            }
            this.TotPag = i;
        }
        else {
            this.ApPag = ApPag;
            this.TotPag = TotPag;
        }
      
        // Hacer tabla de colores
        TColor = new Color[40];
        int i;
        // Base colors come from the three parallel tables; the TCRGB entries go after a gap,
        // starting at index 20.
        for (i = 0; i < 16; i++) {TColor[i] = new Color(Rojo[i],  Verde[i],  Azul[i]);}
        if (TCRGB != null)
            for (i=0;i<TCRGB.length;i++) {TColor[i+20]=TCRGB[i];}
            
        TColorL = new Color[40];
        // Mask 14 tests bits 2, 4 and 8 together; only when none is set do lines use the same
        // colors as text.
        if ((Opciones & 14) ==0) { //Si no es Alto Contraste, B/N o Nivel de Gris, copiar colores actuales
            for (i=0;i<16;i++) {TColorL[i] = TColor[i];}
            if (TCRGB != null)
            for (i=0;i<TCRGB.length;i++) {TColorL[i+20] = TCRGB[i];} 
        }
        
        // High contrast paints every line and blank area in color 0; when TCRGB is present, the
        // loop also fills slots 16-19.
        if ((Opciones & 2) != 0) 
            for (i=0;i<(TCRGB == null ? 16 : 20+TCRGB.length);i++) {TColorL[i]=TColor[0];} //Si es Alto Contraste, todo va a ser del color del Alfabeto 0
        
        //Si es B/N o Nivel de Gris calcular tabla de colores nuevos
         if ((Opciones & 12) !=0) {
            int v;
            // Both gray modes (mask 12, bits 4 and 8) use the same channel average: red 90, green
            // 120 and blue 30 give 240/3 = 80 for each channel.
            for (i = 0; i < 16; i++) {v = (Rojo[i] + Verde[i] + Azul[i]) / 3; TColor[i] = new Color(v,v,v);}
            
            if (TCRGB != null) {      
                for (i = 0; i < TCRGB.length; i++) {
                    v = (TCRGB[i].getRed() + TCRGB[i].getGreen() + TCRGB[i].getBlue()) / 3;
                    TColor[i+20] = new Color(v,v,v);
                }
            }
            // Assigning the array makes TColorL and TColor the same object, so lines follow the
            // gray values; with high contrast, the color-0 table built above stays in place.
            if ((Opciones & 2) == 0) TColorL = TColor; //Sin Alto Contraste, las lineas en los grises
           
         }

        // Ten font slots always exist. Each font record in InfF is 51 bytes long and its first
        // byte names the slot it fills, so Buf[33] records are read back to back. Slots not named
        // keep a default FontSisinf.
        FS = new FontSisinf[10];
        for (i = 0; i < 10; i++) FS[i] = new FontSisinf();
        int j = 0;
        for (i = 0; i < Buf[33]; i++) {
            int k = InfF[j];
            FS[k].PasaInfFont(InfF, j);
            j += 51;
        }
        // The fonts are turned into real fonts later, on the first print call, because that needs
        // the printer's Graphics2D.
        FSDef = false;
        Error = 0;
    }
    
    /**
     * Builds the page format and runs the print job; the result is 0, or the first error code set,
     * with 7 for a PrinterException.
     */
    public int Imprimir()
    {
      // Indexed by Papel-1 for papers 1-6, so Papel must be from 1 to 7; other values index
      // outside these tables.
      int[] TX = {612,612,612,999,608,534,0}; //X de papeles fijos (indice Papel-1)
      int[] TY = {792,1035,792,792,842,756,0}; //Y de papeles fijos (indice Papel-1)
  
      PJ = PrinterJob.getPrinterJob();
      BK = new Book();
      PF = new PageFormat();
      PA = PF.getPaper();
      
      // DespCI depends on font 0's character width, which FS already holds after the constructor;
      // CI 3 shifts the printable area right by two character widths.
      if (CI > 1) DespCI = (CI-1)*FS[0].PuntosX; //Desplazar en X (CI-1) anchos de caracter del font 0
      
      // Paper 7 uses the header width and height directly; the top offset is the margin scaled by
      // PorMargen.
      if (Papel == 7) {
          PA.setSize(PapelAncho,PapelAlto);
          PA.setImageableArea(MargenAncho+DespCI, PorMargen*MargenAlto, PapelAncho - 2 * MargenAncho, PapelAlto - 2 * MargenAlto);
          PF.setPaper(PA);
          PF.setOrientation(PageFormat.PORTRAIT); // Siempre verticales 
      }
      else {
        // Fixed papers center the header page size on the sheet: with TX 612, PapelAncho 600 and
        // MargenAncho 10, the left edge is (612-600)/2+10 = 16 plus DespCI, and the printable
        // width is 600-20 = 580.
        if (Orientacion == 1) {
            PA.setSize(TX[Papel-1], TY[Papel-1]);
            PA.setImageableArea((TX[Papel-1]-PapelAncho)/2+MargenAncho+DespCI, (TY[Papel-1]-PapelAlto)*PorMargen/2+MargenAlto, PapelAncho - 2 * MargenAncho, PapelAlto - 2 * MargenAlto);
            PF.setPaper(PA);
            PF.setOrientation(PageFormat.PORTRAIT);
        }    
        else {
            // Landscape swaps the roles of width and height and their margins within the portrait
            // sheet, then REVERSE_LANDSCAPE rotates the output.
            PA.setSize(TX[Papel-1], TY[Papel-1]);
            PA.setImageableArea((TX[Papel-1]-PapelAlto)/2 + MargenAlto, (TY[Papel-1]-PapelAncho)*PorMargen/2+MargenAncho, PapelAlto - 2 * MargenAlto, PapelAncho - 2 * MargenAncho);
            PF.setPaper(PA);
            PF.setOrientation(PageFormat.REVERSE_LANDSCAPE);
        }
      }
      
      // One Book section covers TotPag pages, all drawn by this object with the same format, so
      // print receives indices 0 to TotPag-1.
      BK.append(this, PF, TotPag);
      // The copy count is applied only when bit 1 of OpCPF is set; otherwise the job keeps its
      // default.
      if ((OpCPF & 0x01) !=0)
        PJ.setCopies(Copias);
      PJ.setJobName(Nombre);
      PJ.setPageable(BK);
      // A code already set by print before cancelling is kept, so 7 marks only failures with no
      // earlier cause.
      try {PJ.print();}
      catch(PrinterException pe){if (Error == 0) Error = 7;};
      return Error;
    }
    
    /**
     * Reads three bytes as base-100 digits: bytes 1, 2, 3 give 10203, which callers divide by 100
     * to get 102.03 or 102. Bytes are signed, so values above 127 become negative.
     */
    private int PasaXY(byte[] Inf, int Pos)
    {
        return (Inf[Pos] * 10000 + Inf[Pos + 1] * 100 + Inf[Pos + 2]);
    }
    
    /**
     * Replays one page's command stream: after a start byte of 1, each opcode byte is followed by
     * its operands, and ApI moves past them. Returns NO_SUCH_PAGE outside 0 to TotPag-1, and
     * PAGE_EXISTS otherwise, even after cancelling on a bad stream.
     */
    public int print(Graphics g, PageFormat pageFormat,int pag) throws PrinterException
    {
        double PosX = 0.0, PosY = 0.0, ProxXT = 0.0, ProxYT, DescFM;
        double FAAlto, FABase, FAAncho, LonMaxX, AvanceY;
        float LonTJ;
        Font FontActual;
        String Texto;
        TextLayout TL;
        int FANumero, ApI, NumFM, ncar, Oper, OpX;
        boolean Ejec, Excede, IndEA, IndER, UsarPos;
        float[] DatoLinea = new float[2];
        
        /* Set basic stroke */
        float DashPhase = 0.0f;
        
        // Dashes 2 units long with 3-unit gaps make the dotted rule; SDel is the solid thin rule,
        // and SNor restores the default stroke after each rule.
        DatoLinea[0] = 2.0f;
        DatoLinea[1] = 3.0f;    
        BasicStroke  SNor =  new BasicStroke();
        BasicStroke  SDel = new BasicStroke(0.75f);
        BasicStroke  SPun = new BasicStroke(0.50f,SNor.getEndCap(),SNor.getLineJoin(),10.0f,DatoLinea,DashPhase) ;
        
        Graphics2D g2d = (Graphics2D)g;
        RenderingHints qh = new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
        qh.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHints(qh);
        
        // Fonts are defined once, on the first call, and reused by later pages.
        if (!FSDef) {
            for (int i = 0; i < 10; i++) {
                FS[i].DefinirFont(g2d,TColor, Opciones);
            }
            FSDef=true;
        }
        
        // The range is checked after font setup, so even a call past the last page defines the
        // fonts.
        if (pag > TotPag-1 || pag < 0) {
            return NO_SUCH_PAGE;
        }
        // Translating to the imageable origin makes all stream coordinates relative to the
        // printable area set in Imprimir.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        
        // All drawing state is reset on each call because the print system may call print several
        // times for the same page, and each pass must draw the same output.
        PosX = 0.0;
        PosY = 0.0;
        ProxXT = 0.0;
        ProxYT = 0.0;
        DescFM = 0.0;
        FAAlto = 0.0;
        FAAncho = 0.0;
        FABase = 0.0;
        LonMaxX = 0.0;
        AvanceY = 0.0;
        FANumero = 0;
        FontActual = FS[0].InfF;
        Ejec = true;
        UsarPos = true;
        
        //Estilo Alto Contraste
        boolean HayAtr = false;
        int Atributo = 0;
        
        int NumBla = 0;

       
        FontRenderContext frc = g2d.getFontRenderContext();
        Map MA = new HashMap();
        
        // The frame is drawn in font 0's letter color and sets AvanceY, so the first line starts
        // below it; the paint then returns to color 0.
        if ((Opciones & 1) != 0) {
            g2d.setPaint(FS[0].ColorLetra);
            //Free Move
            if (Marco == 0) {
                // Marco 0 insets the frame by half a font 0 cell: a 10 by 12 cell gives a
                // rectangle starting at (5, 6) that is 10 narrower and 12 shorter than the area,
                // and text starts 12 units down.
                FAAlto = FS[0].PuntosY;
                FAAncho = FS[0].PuntosX;
                Rectangle2D.Double marco = new Rectangle2D.Double(FAAncho/2,FAAlto/2,pageFormat.getImageableWidth()-FAAncho,pageFormat.getImageableHeight()-FAAlto);
                AvanceY = FAAlto;
                g2d.draw(marco);
            }
            // Alto Contraste, Fino
            if (Marco == 1) {
                Rectangle2D.Double marco = new Rectangle2D.Double(2,2,pageFormat.getImageableWidth()-4,pageFormat.getImageableHeight()-4);
                AvanceY=5;
                g2d.draw(marco);
            }
            // The thick frame uses a 2-unit stroke, then the default stroke is restored so later
            // text and rules are unaffected.
            if (Marco == 2) {
                Rectangle2D.Double marco = new Rectangle2D.Double(2,2,pageFormat.getImageableWidth()-5,pageFormat.getImageableHeight()-5);
                AvanceY = 6;
                g2d.setStroke(new BasicStroke(2));
                g2d.draw(marco);
                g2d.setStroke(new BasicStroke());
            }
            if (Marco == 3) {
                Rectangle2D.Double marco1 = new Rectangle2D.Double(2,2,pageFormat.getImageableWidth()-4,pageFormat.getImageableHeight()-4);
                Rectangle2D.Double marco2 = new Rectangle2D.Double(4,4,pageFormat.getImageableWidth()-8,pageFormat.getImageableHeight()-8);
                AvanceY = 7;
                g2d.draw(marco1);
                g2d.draw(marco2);
            }
            g2d.setPaint(TColor[0]);
         }
       
        ApI = ApPag[pag];
        // A page that does not begin with byte 1 cancels the whole job with error 1.
        if (InfImp[ApI] != 1) {
            PJ.cancel();
            Error = 1;
            return PAGE_EXISTS;
        }
        ApI++;
        
         // Ejec goes false only on end of page (2) or an error, so each page stream must end with
         // opcode 2.
         while (Ejec) {
            Oper = InfImp[ApI];
            ApI++;
            switch (Oper) {
                case 2: // End of text (2)
                    Ejec = false;
                    break;
                // An undefined font slot cancels the job with error 2; otherwise the font's
                // height, width and baseline drive the later alignment.
                case 3: // Definition of Current Character Set (FMnn, (3))
                    FANumero = InfImp[ApI];
                    ApI++;
                    if (FS[FANumero].Definido == false) {
                        PJ.cancel();
                        Error = 2;
                        Ejec = false;
                    } else {
                        FontActual = FS[FANumero].InfF;
                        g2d.setPaint(FS[FANumero].ColorLetra);
                        FAAlto = FS[FANumero].PuntosY;
                        FAAncho = FS[FANumero].PuntosX;
                        FABase = FS[FANumero].Base;
                        
                    }
                    break;
                // Attribute bits are 1 bold, 2 underline and 4 italic; they apply only to the next
                // text field, since HayAtr is cleared once it is laid out.
                case 4: //Definicion de atributos alto contraste
                    Atributo = InfImp[ApI];
                    ApI++;
                    HayAtr=true;
                    break;
                // Operands are a 3-byte X, an option byte, a length byte, then that many text
                // bytes. After a space opcode UsarPos is false, so the field continues from the
                // current PosX instead of its own X.
                case 5: //Definicion de campo de texto (5)
                    if (UsarPos) PosX = PasaXY(InfImp, ApI) / 100d;
                    UsarPos = true;
                    ApI += 3;
                    // Only the low six bits count: 0x13 gives OpT 19, so OpX 3 (centered) and OpY
                    // 1 (middle).
                    int OpT = InfImp[ApI] & 0x3f;
                    ApI++;
                    OpX = OpT % 16; //Alineacion de lenguaje en X,  (0-Centro, 1-Derecha, 2-Izquierda, 3-Centrado, 4-Justificado)
                    int OpY = OpT / 16; //Alineacion de campo en Y, (0-Arriba, 1-Medio, 2-Abajo)
                    ncar = InfImp[ApI];
                    ApI++;
                    Texto = new String(InfImp, ApI, ncar);
                    // Leading spaces are counted before trimming, so justified text can be shifted
                    // right by that many character widths.
                    if (OpX ==4) { // Si es Justificado, contar los espacios al inicio del texto
                        NumBla=0;
                        for (int i=ApI;i<ApI+ncar;i++) {
                            if (InfImp[i] == 0x20) {NumBla++;}
                            else {break;}
                        }
                        Texto = Texto.trim(); // Si es Justificado, quitar los espacios al inicio y final del texto
                    }
                    ApI += ncar;
                    Excede = true;
                    TL = null;
                    // When opcode 10 set a width limit, characters are dropped from the end until
                    // the advance fits; at least one character is kept, and justified text is
                    // never cut.
                    while (Excede) {
                        if (!HayAtr) {
                            TL = new TextLayout(Texto, FontActual, frc);

                        } else { // Alto Contraste
                            // Attribute styles are added to the current font's style; underline
                            // goes through a TextAttribute map because a Font style has no
                            // underline bit.
                            int est = FontActual.getStyle();
                            if ((est == 0) && ((Atributo & 0x05) != 0)) {
                                est = 0;
                            }
                            if ((Atributo & 0x01) != 0) {
                                est = est | Font.BOLD;
                            }
                            if ((Atributo & 0x04) != 0) {
                                est = est | Font.ITALIC;
                            }
                            Font F1 = FontActual.deriveFont(est);
                            MA.clear();
                            MA.put(TextAttribute.FONT, F1);
                            if ((Atributo & 0x02) != 0) {
                                MA.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                            }
                            TL = new TextLayout(Texto, MA, frc);
                        }
                        ProxXT = TL.getAdvance();
                        Excede = false;
                        if ((LonMaxX > 0) && (ProxXT > LonMaxX) && (ncar > 1) && (OpX != 4)) {
                            Excede = true;
                            ncar--;
                            Texto = Texto.substring(0, ncar);
                        }
                    }
                    HayAtr=false;
                    // Right alignment moves back by the full advance and centered by half of it,
                    // while 5 centers on the paper width; 0 and 2 start at PosX, and any other
                    // value cancels with error 3.
                    switch (OpX) {
                        case 0: //Centro
                        case 2: //Izquierda 
                            break;
                        case 1: //Derecha
                            PosX -= ProxXT;
                            break;
                        case 3: //Centrado
                            PosX -= ProxXT / 2;
                            break;
                            //Justificado
                        case 4:
                            // Justified text stretches to LonMaxX, or else to ncar character
                            // widths: 20 characters at width 6 give 120, and two leading spaces
                            // move PosX by 12, leaving 108.
                            LonTJ = (float) (ncar * FAAncho);
                            if (LonMaxX > 0) {
                                LonTJ = (float) LonMaxX;
                            }
                            if (NumBla > 0) {
                                PosX = PosX + (NumBla * FAAncho);
                                LonTJ = (float) (LonTJ - (NumBla * FAAncho));
                            }
                            TL = TL.getJustifiedLayout(LonTJ);
                            break;
                        case 5: // Centrado Verdadero
                            PosX = (PapelAncho - ProxXT) / 2;
                            break;
                        default:
                            PJ.cancel();
                            Error = 3;
                            Ejec = false;
                    }
                    switch (OpY) {
                        case 0: // Arriba
                            PosY = AvanceY + FABase;
                            break;
                        case 1: // Medio
                            PosY = AvanceY + (ProxYT - FAAlto) / 2 + FABase;
                            break;
                        case 2: // Abajo
                            PosY = AvanceY + ProxYT - DescFM;
                            break;
                        default:
                            PJ.cancel();
                            Error = 4;
                            Ejec = false;
                            break;
                    }
                    
                    // A font with a background color first fills its text box, from the baseline
                    // minus base, across the advance and font height.
                    if (FS[FANumero].ColorFondo != null) {
                        g2d.setBackground(FS[FANumero].ColorFondo);
                        g2d.clearRect((int)PosX,(int)(float)(PosY-FABase),(int)ProxXT,(int)FAAlto);
                    }

                    TL.draw(g2d, (float) PosX, (float) PosY);
               
                    TL = null;
                    Texto = null;
                    // The width limit lasts for one field, and PosX moves past the text so a
                    // following field or space continues after it.
                    LonMaxX = 0.0;
                    PosX += ProxXT;
                    break;
                // Sets the line height for middle and bottom alignment, and picks the font whose
                // descent bottom alignment uses.
                case 6: // Definir y Mostrar Avance de Linea
                    ProxYT = PasaXY(InfImp, ApI) / 100d;
                    ApI += 3;
                    NumFM = InfImp[ApI];
                    ApI++;
                    DescFM = FS[NumFM].Desc;
                    break;
                // Moves the line origin down; the following text, rules and blank areas are placed
                // relative to AvanceY.
                case 7: //Avance de Linea
                    AvanceY += PasaXY(InfImp, ApI) / 100d;
                    ApI += 3;
                    break;
                // Advances by the current font's space width and makes the next text field ignore
                // its own X.
                case 8: // Espacio
                    UsarPos = false;
                    TL = new TextLayout(" ", FontActual, frc);
                    PosX += TL.getAdvance();
                    TL = null;
                    break;
                case 9: // Imagen
                    // Image number, width and height are two base-100 bytes each, so 1 and 5 give
                    // 105; numbers outside 0 to TotIma-1 cancel with error 5.
                    int NumIma = InfImp[ApI] * 100 + InfImp[ApI + 1];
                    ApI+=2;
                    if (NumIma > TotIma-1 || NumIma < 0) {
                        PJ.cancel();
                        Error = 5;
                        Ejec=false;
                    } else {
                        int WDima = InfImp[ApI] * 100 + InfImp[ApI + 1];
                        ApI+=2;
                        int HDima = InfImp[ApI] * 100 + InfImp[ApI + 1];
                        ApI+=2;
                        PosX = PasaXY(InfImp, ApI) / 100d;
                        ApI+=3;
                        PosY = PasaXY(InfImp, ApI) / 100d;
                        ApI+=3;
                        // A Y of 0 means the current line origin; otherwise X and Y are taken as
                        // given. Flag bits 1 and 2 are passed to ImprimeIMA as IndEA and IndER.
                        if (PosY == 0.0) PosY = AvanceY;
                        IndEA = false;
                        IndER = false;
                        if ((InfImp[ApI] & 0x01) != 0) IndEA = true;
                        if ((InfImp[ApI] & 0x02) != 0) IndER = true;
                        ApI++;
                        VIma[NumIma].ImprimeIMA(g2d, PosX, PosY, WDima, HDima, Opciones, IndEA, IndER, true);
                    }
                    break;
                case 10: // Definicion de area maxima horizontal (10)
                    // The limit counts character widths of font 0, whatever font is current.
                    LonMaxX = InfImp[ApI] * FS[0].PuntosX;
                    ApI++;
                    break;
                case 20: // Dibuja raya (20)
                case 23: //Dibuja raya S/Viaje
                    // The high nibble picks the line type (1 dotted, else solid thin) and the low
                    // nibble the TColorL index; Y is relative to AvanceY.
                    byte TipL = (byte) (InfImp[ApI] >> 4);
                    byte ColL = (byte) (InfImp[ApI] & 0x0f);
                    ApI++;
                    double xL = PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    double yL = PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    double wL = PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    yL += AvanceY;
                    g2d.setPaint(TColorL[ColL]);
                    g2d.setStroke((TipL==1 ? SPun:SDel));
                    g2d.drawLine((int)xL,(int)yL,(int)(xL+wL),(int)yL);
                    g2d.setStroke(SNor);
                    break;
                // Same operand layout as a horizontal rule, with the third value taken as the
                // height.
                case 21: // Dibuja Vertical (21)
                    TipL = (byte) (InfImp[ApI] >> 4);
                    ColL = (byte) (InfImp[ApI] & 0x0f);
                    ApI++;
                    xL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    yL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    double hL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    yL += AvanceY;
            
                    g2d.setPaint(TColorL[ColL]);
                    if (TipL==1) {
                        g2d.setStroke(SPun);
                    }
                    else {
                        g2d.setStroke(SDel);
                    }
                  
                    g2d.drawLine((int)xL,(int)yL,(int)xL,(int)(yL+hL));
                    g2d.setStroke(SNor);
                    break;
                // Operands are color, X, width, Y and height, in that order. Color 15 or high
                // contrast skips the fill, but the operands are still consumed, so the stream
                // stays aligned. One unit is added to the width and height.
                case 22: // Dibuja area en blanco
                    ColL = InfImp[ApI];
                    ApI++;
                    xL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    wL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    yL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    hL =  PasaXY(InfImp, ApI) / 100d;
                    ApI+=3;
                    if (!(ColL == 15 ||(Opciones & 2)!=0)) {
                        yL += AvanceY;
                        g2d.setBackground(TColorL[ColL]);
                        g2d.clearRect((int)xL,(int)yL,(int)wL+1,(int)hL+1);
                    }
                    break;
                // Any unknown opcode cancels the job with error 6, since its operand length cannot
                // be known.
                default:
                    PJ.cancel();
                    Error = 6;
                    Ejec = false;
            }
        }
       
        // Returned even after a cancel, so a failed job ends through PJ.cancel and Error rather
        // than through this value.
        return PAGE_EXISTS;
    }
}
