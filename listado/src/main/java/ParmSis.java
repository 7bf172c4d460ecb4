/*
 * Clase de acceso a los Parametros de sistema
 */

class ParmSis
{
    /**
     * Width and height pairs; NumTamP selects a pair.
     */
    static final int TamP[] = { 640, 480, 800, 600, 1024, 768 };           // 3 ventanas

    static int NumTamP = 0;
    static String NomFontImp[];                                             // Lista de FONT elegidos para imprimir
    
    static double PorMargen = 0.8;                                          // Porcentaje respecto fuente de los margenes y espacios (derecha y abajo)

    static boolean Idioma = true;                                           // true: castellano  false: valenciano  (OJO... ir con cuidado con la gramática)

//---------------------------------------------------------------------------------------------
    
    public static boolean SacarIdioma()
    {
    	return(Idioma);
    }

    public static String SacarFontImp(int NumFont)
    {
        // NumFont counts from 1, while PasaNomFont takes an index from 0.
        return(NomFontImp[NumFont-1]);
    }
    
    public static int SacarDimX()
    {
        return(TamP[NumTamP * 2]);
    }
    
    public static int SacarDimY()
    {
        return(TamP[(NumTamP * 2) + 1]);
    }

    public static double SacarMargen()
    {
        return(PorMargen);
    }

    
    public void Inicio()
    {
        int xx,x,y;

        try // Coger resolucion
        {
	        // Needs Listado.Ventana already created; only Error is caught, not exceptions.
	        java.awt.GraphicsConfiguration gc = Listado.Ventana.getGraphicsConfiguration();
	        java.awt.GraphicsDevice gd = gc.getDevice();
	        java.awt.DisplayMode dm = gd.getDisplayMode();
	        x = dm.getWidth();
	        y = dm.getHeight();
	        dm = null;
	        gd = null;
	        gc = null;
        }
        catch (Error e)
        {
            x = 640; y = 480;
        }
        	        
        // A screen size not in the table leaves NumTamP at 0, which is 640 x 480.
        for (xx=0; (xx < TamP.length); xx=xx+2)
        {
            if ((TamP[xx] == x) & (TamP[xx+1] == y))
            {
                NumTamP = xx/2; break;
            }
        }
        // Must be allocated before any file is read, since PasaNomFont stores into it.
        NomFontImp = new String[5];
        
    }  
    
    public static void PasaNomFont(int NumFont, int Lon,byte[] Nom)
    {
    	// The name starts at Nom[1]; Nom[0] is skipped.
    	NomFontImp[NumFont] = new String(Nom,1,Lon);
    	
    }  
    
}
