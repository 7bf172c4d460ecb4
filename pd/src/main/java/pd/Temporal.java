package pd;

import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Up to 20 temporaries per session, indexed by slot. TemUso holds the mode (0 free, 1 read, 2
 * write). Pagina and VCK keep what the last closed HTML or cookie temporary produced.
 */
class Temporal
{
//Tabla de directorios temporales
private int [] TemUso;          // Guarda tabla de archivos a usar
private int [] TemHCV;          // Guarda tabla , 1=HTML , 2=Cookie , 3=CGI
private StringBuffer [] TemSB;  // Guarda 1 archivo temporal HTML
private String [][][] TemCGI;   // Guarda 1 archivo temporal CGI
private Vector [] TemCK;   // Guarda 1 archivo temporal COOKIE
private boolean [] HayCK;   // Indica si hay cookies en el archivo temporal
private String [][] TemCKN; // Guarda los nombres de las cookies
private String [][] TemCKV; // Guarda los valores de las cookies
private int [] ValLec;          // Puntero al ultimo valor leido
public String TemSErr;
public String TemSPar;
private int NumT;
private int TemLon;             // Longitud de archivo temporal en lecturas,-1 si se termino
private String Pagina;          // Archivo html
private boolean TemHTML;
private Vector VCK;        // Guarda COOKIES
private Sisinf CS;
private String LigaEnc;     // Guarda la liga con la String codificada
private String LigaSSL;     // Guarda la liga con SSL
private String LigaSis;
private String LigaSer;     // Guarda la liga del servidor

   /**
    * Claims the first free slot and sets NumT to slot+1. On any failure the slot is freed again
    * and the reason left in TemSErr. HTML must be opened for writing and CGI for reading; cookies
    * allow both.
    */
   public boolean AbrirTemporal(int Modo,String NomDir,
     HttpServletRequest request ,HttpServletResponse response)
   {
		int i;
        if (((Modo != 1) & (Modo != 2)))
		{
		   TemSErr=TemSPar;
		   return false;
		}
		for (i=0 ; i < 20 ; i++)
		{
		   if (TemUso[i] == 0 )
		   {
		      break;
		   }
		}
		if (i == 20) {
		   TemSErr = new String("NO hay lugar en tablas");
		   return false;
		}

		// Todas las mansipulaciones son al temporal i
		TemUso[i] = Modo;
		NumT = i + 1;

		if (NomDir != null)
       	{
			if (NomDir.toUpperCase().compareTo("HTML") == 0)
			{       //Temporal contiene archivos HTML
     	        TemHCV[i] = 1;
				TemSB[i] = new StringBuffer();
                LigaSis = CS.SacarURL(request);
                LigaSer = CS.SacarSer(request);
                if (LigaSis != null)
                   {
                   // Encodea una URL
                   LigaEnc = response.encodeURL(LigaSis);
                   int pos = LigaEnc.indexOf("http");
                    if (pos == 0) {
                       LigaSSL = new String("https");
                       LigaSSL = LigaSSL.concat(LigaEnc.substring(LigaEnc.indexOf(':')));
                    }
				}
				// Checked after the links are set, so a rejected open still updates them.
				if (Modo == 1)
				{       //Solo se pueden escribir archivos HTML
						TemSErr="Archivos HTML solo de escritura";
						TemUso[i] = 0;
						return false;
				}
			return true;
			}
			if (NomDir.toUpperCase().compareTo("COOKIE") == 0)
			{       //Temporal contiene archivos COOKIE
					TemHCV[i] = 2;
					// Write mode collects new Cookie objects; read mode takes the cookies this
					// request carried.
					if (Modo == 2)
			        {      //Para escribir cookies se crea el vector
			         TemCK[i] = new Vector();
			         return true;
					}
					// La cookie se obtiene y se guarda en reales
    			    Cookie [] CK = request.getCookies();
				    if (CK != null)
				    {
				    String [] CKN = new String [CK.length];
				    String [] CKV = new String [CK.length];
				    for (int j = 0 ; j < CK.length ; j++)
			        {	// Agrega los nombres y valores de las cookies
			         CKN[j] = CK[j].getName();
			         CKV[j] = CK[j].getValue();
					}
					HayCK[i] = true;
			        TemCKN[i] = CKN;
			        TemCKV[i] = CKV;
			        ValLec[i] = 0;
			        return true;
				    }
    			    //No hay cookies definidas
    			    HayCK[i] = false;
    			    return true;
			}
			if (NomDir.toUpperCase().compareTo("CGI") == 0)
			{       //Las reales se guardan en el temporal
					TemHCV[i] = 3;
					if (Modo == 2)
			        {    //No se puede escribir un archivo CGI
			         TemSErr = "Archivos CGI solo de lectura";
			         TemUso[i] = 0;
			         return false;
			        }
			   		// Null values are read back as "No definido".
			   		String [][] variables = {
		             {"AUTH_TYPE", request.getAuthType()},
			   		 {"CONTENT_LENGTH",String.valueOf(request.getContentLength())},
			   		 {"CONTENT_TYPE", request.getContentType()},
			   		 {"DOCUMENT_ROOT", CS.getServletContext().getRealPath("/")},
                     {"PATH_INFO",request.getPathInfo()},
			   		 {"PATH_TRANSLATED", request.getPathTranslated()},
			   		 {"QUERY_STRING", request.getQueryString()},
			   		 {"REMOTE_ADDR", request.getRemoteAddr()},
			   		 {"REMOTE_HOST", request.getRemoteHost()},
			   		 {"REMOTE_USER", request.getRemoteUser()},
			   		 {"REQUEST_METHOD", request.getMethod()},
                     {"SCRIPT_NAME",request.getServletPath()},
                     {"SERVER_NAME",request.getServerName()},
			   		 {"SERVER_PORT", String.valueOf(request.getServerPort())},
			   		 {"SERVER_PROTOCOL", request.getProtocol()},
			   		 {"SERVER_SOFTWARE",CS.getServletContext().getServerInfo()},
                       };
			   		TemCGI[i] = variables;
                    ValLec[i] = 0;
                    return true;
				}
		        TemSErr="NO se especifico el directorio como HTML , Cookie o CGI: ";
				if (NomDir != null) {
					TemSErr = TemSErr.concat(NomDir);
				}
				TemUso[i] = 0;
				return false;
		}
		TemSErr="NO se especifico el directorio como HTML , Cookie o CGI: ";
		TemUso[i] = 0;
		return false;
   }

   /**
    * NumT is 0-based. Closing HTML publishes its text as Pagina and sets TemHTML. Closing a
    * written cookie temporary hands its cookies to VCK for PonerCK. Any other close clears
    * TemHTML.
    */
   public boolean CerrarTemporal(int NumT)
   {
    if (((NumT>=0)&(NumT<=19)))
     {if ((TemUso[NumT]==1)|(TemUso[NumT]==2))
        {TemHTML=false;
         if (TemHCV[NumT]==1)
        {TemHTML=true;     //Pone el statement a HTML
         Pagina=TemSB[NumT].toString();
         TemSB[NumT]=null;
        }
        if (TemHCV[NumT]==2) {
          if (TemUso[NumT]==2) VCK=TemCK[NumT];    //Mete las cookies en el vector
          TemCK[NumT] = null;
          TemCKN[NumT] = null;
          TemCKV[NumT] = null;
        }
        if (TemHCV[NumT]==3) TemCGI[NumT]=null;
        TemUso[NumT]=0;
        return true;
        }
    }
    TemSErr=TemSPar;
    return false;
   }

   /**
    * Inf[ncar] receives a newline, so Inf needs one spare byte. Only the first marker of the first
    * kind found is replaced. Each marker is 11 characters, hence pos+11, and a missing link fails
    * the line.
    */
   public boolean EscribirTemporal(int NumT,int ncar,byte [] Inf)
   {
    if (((NumT>=0)&(NumT<=19)))
     {if ((TemUso[NumT]==2)&(TemHCV[NumT]==1))             //HTML -- un renglon
     {Inf[ncar]=10;         //10 SIGUE SALTO DE LINEA, 32 SIGUE Blanco
      ncar=ncar+1;
      String LT=new String(Inf,0,ncar);
      int pos=LT.indexOf("&Sisinf-URL");
      if (pos >= 0)
         {
          if (LigaEnc == null ) {
          TemSErr = "NO se especifico el parametro del servidor URL";
          return false;
         }
         // Se cambio servidor-URL por la liga encodeada
         if (pos > 0) {   // Mete primero los caracteres hasta llegar al &
         TemSB[NumT].append(LT.substring(0,pos));
      }
      TemSB[NumT].append(LigaEnc);
      TemSB[NumT].append(LT.substring(pos+11));
      return true;
     }
     pos=LT.indexOf("&Sisinf-SSL");
     if (pos >= 0)
     {
        if ( LigaSSL == null)
     	{
     		TemSErr="NO se puede sacar liga SSL";
     		return false;
     	}
        if (pos > 0) {   // Mete primero los caracteres hasta llegar al &
         TemSB[NumT].append(LT.substring(0,pos));
        }
         TemSB[NumT].append(LigaSSL);
         TemSB[NumT].append(LT.substring(pos+11));
     return true;
     }
     pos=LT.indexOf("&Sisinf-SER");
     if (pos >= 0)
     {
     	if ( LigaSer == null)
     	{
     		TemSErr="NO se puede sacar liga del servidor";
     		return false;
     	}
     	if (pos > 0) {   // Mete primero los caracteres hasta llegar al &
         TemSB[NumT].append(LT.substring(0,pos));
     	}
         TemSB[NumT].append(LigaSer);
         TemSB[NumT].append(LT.substring(pos+11));
     	return true;
     }
     // No hay cambios sino unicamente escribe el renglon
     TemSB[NumT].append(LT);
     return true;
     }
     if ((TemUso[NumT]==2)&(TemHCV[NumT]==2))              //Cookie
     {if (ncar!=88)                             //tiene 88 caracteres
     {TemSErr="Longitud de cookie no es de 88 caracteres";
      return false;
     }
     String Nom=new String(Inf,0,40);        //Cookie nombre [0-39]
     Nom=Nom.trim();
     String Val=new String(Inf,40,40);       //Cookie valor [40-79]
     Val=Val.trim();
     Cookie CK;
     try { CK=new Cookie(Nom,Val);             // Pone la nueva cookie
     }
     catch(IllegalArgumentException IAE) {
         TemSErr="Caracter ilegal en nombre o valor de cookie";
         return false;
     }
     int Tiempo;
     try {Tiempo=Integer.parseInt(new String(Inf,80,8)); //tiempo [80-87]
     }
     catch(NumberFormatException NFE)
     {TemSErr="Caracter ilegal en tiempo de cookie";
      return false;
     }
     if (Tiempo == 1) Tiempo = -1;
     CK.setMaxAge(Tiempo);
     TemCK[NumT].add(CK);      // Guarda las cookies finales
     return true;
     }
     }
     TemSErr=TemSPar;
     return false;
   }


   /**
    * Records are placed from Inf[6], after the header Proceso adds. The caller asks for 81 bytes,
    * checked as 80 after the decrement. TemLon -1 tells the caller no records remain.
    */
   public boolean LeerTemporal(int NumT,int ncar,byte [] Inf)
   {
    if (((NumT>=0)&(NumT<=19)))
     {if ((TemUso[NumT]==1))
       { if (TemHCV[NumT]==3)                        //CGI -- leer un renglon
           {if (ValLec[NumT] == TemCGI[NumT].length)
           	{TemLon=-1;                             //si es el maximo -1
            	return true;
           	}
           	int i=ValLec[NumT];
           	TemLon=80;                              //suponer un buffer largo
           	ncar--;
           	if (ncar!=TemLon)
           	{TemSErr="Longitud a leer en CGI no es 80, es de "+ncar;
            return false;
           	}
           	// CGI record: 80 blanks, the name from offset 6, and the value from 26 cut to 60
           	// bytes.
           	for (int j=0;j<TemLon;j++) Inf[j+6] = 32;
           	byte [] TBuf0 = TemCGI[NumT][i][0].getBytes();
           	int lon=TBuf0.length;
           	for (int j=0;j<lon;j++) Inf[j+6] = TBuf0[j];
           	if (TemCGI[NumT][i][1] == null)
           	   TemCGI[NumT][i][1]=new String("No definido");
           	byte [] TBuf1= TemCGI[NumT][i][1].getBytes();
           	lon=TBuf1.length;
           	if (lon>60) lon=60; //Se trunca a 60
           	for (int j=0;j<lon;j++) Inf[j+26] = TBuf1[j];
           	ValLec[NumT]++;
           	return true;
           }
           if (TemHCV[NumT]==2)                        //Cookie
           {if (HayCK[NumT])                           //Hay cookies
            {
            if (ValLec[NumT] != TemCKN[NumT].length)  //Aun quedan
              {
                int i=ValLec[NumT];
                TemLon=80;                          //suponer un buffer largo
              	ncar--;
           	if (ncar!=TemLon)
           	{TemSErr="Longitud a leer en Cookie no es 80, es de "+ncar;
            return false;
           	}
           	// Cookie record: the name at 6 and the value at 46, each cut to 40 bytes.
           	for (int j=0;j<TemLon;j++) Inf[j+6] = 32;
           	byte [] TBuf0 = TemCKN[NumT][i].getBytes();
           	int lon=TBuf0.length;     	//Nombre Cookie
            if (lon>40) lon=40;           //Trunca a 40
           	for (int j=0;j<lon;j++) Inf[j+6] = TBuf0[j];
           	byte [] TBuf1= TemCKV[NumT][i].getBytes();
            lon=TBuf1.length;             //Valor de Cookie
           	if (lon>40) lon=40;           //Trunca a 40
           	for (int j=0;j<lon;j++) Inf[j+46] = TBuf1[j];
           	ValLec[NumT]++;
           	return true;
           	}
            }
           // No hay mas
           TemLon=-1;
           return true;
            }
       }
     }
    TemSErr=TemSPar;
    return false;
   }

   public String ErrorTemporal() {
   	return TemSErr;
   }

   public int SacarNumT() {
   	return NumT;
   }

   public int SacarLonT() {
   	return TemLon;
   }

   public boolean EsHTML() {
    return TemHTML;
   }

   public String SacarPagina() {
    return Pagina;
   }

   /**
    * Adds the cookies from the last closed written cookie temporary once, then drops them.
    */
   public void PonerCK(HttpServletResponse response)
   {
    if (VCK == null) return;
    Cookie CK;
    for (int i=0;i<VCK.size(); i++)
    {
           CK=(Cookie) VCK.elementAt(i);
           response.addCookie(CK);
           CK=null;
    }
    VCK=null;
    return;
   }
   /** @param CS -- Se recibe una referencia a Sisinf
    * para obtener las variables CGI y las ligas del servidor.
    */
   public Temporal (Sisinf CS)
   {
    TemUso=new int [20];
    TemHCV=new int [20];
    TemSB=new StringBuffer [20];
    TemCGI=new String[20][][];
    TemCK=new Vector[20];
    HayCK=new boolean [20];
    TemCKN=new String[20][];
    TemCKV=new String[20][];
    ValLec=new int [20];
    for (int i=0;i<20;i++) TemUso[i]=0;
    TemSErr=new String();
    TemSPar=new String("Parametro invalido");
    Pagina=null;
    TemHTML=false;
    this.CS = CS;
    VCK=null;
    LigaEnc = null;
    LigaSSL = null;
    LigaSis = null;
   }
}
