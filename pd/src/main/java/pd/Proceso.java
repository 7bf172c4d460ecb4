/*
 * Runs a remote Sisinf program for one HTTP session over a TCP connection to port 1077 of a
 * configured host, and builds the HTML page from it. Conectar must succeed before CargarProg sends
 * the load request. Each Ejecucion call then reads opcodes until a page is ready or something
 * fails, keeping screen rows, field names and the Etapa stage between requests. Temporary-file
 * opcodes go to a Temporal, whose page SacarPagina returns. Every masked byte in either direction
 * advances the shared Clave through ConvX, and an EspEvento thread writes to the socket between
 * requests.
 */
package pd;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

class Proceso implements HttpSessionBindingListener
  {
    private Socket SocketHost;
    private DataInputStream  EntSocket;
    private OutputStream SalSocket;
    private String NomHost;
    private String Error;
    /**
     * Rolling mask key shared by both directions; every ConvX call changes it, so bytes must be
     * masked and unmasked in exactly the order the host uses.
     */
    private int Clave;
    final static int VerJava=4;
    /**
     * Stage: 0 before any page, 1 after an Inicio-HTML text, 2 after Tem reports a closed
     * temporary file as HTML, 3 once a read was reached in stage 2 and the page delivered.
     */
    private int Etapa;
    private Temporal Tem;
    /**
     * EsFin marks that the host ended the program normally; EsOp3 makes the next Ejecucion resume
     * a read opcode already taken from the stream in the previous call.
     */
    private boolean EsFin,EsOp3;
    /**
     * Four parallel 20-slot tables: screen row, the text written on it, whether the slot is in
     * use, and whether its value was already sent for the current page.
     */
    int Renglon[];
    String Nombre[];
    boolean Uso[],Leido[];
    EspEvento EE;

    public Proceso ( String NomHost, Sisinf CS )
      {
        this.NomHost = NomHost;
        // Initial key is the current epoch second modulo 107, e.g. 1000 seconds gives 37; it
        // travels to the host in the load request.
        Clave=(int)(System.currentTimeMillis()/1000%107); 
        // Zero would stay zero under doubling and XOR with it would mask nothing, so it becomes 1,
        // leaving the key in 1..106.
        if (Clave <= 0) Clave=1; 
        SocketHost = null;
        EntSocket  = null;
        SalSocket  = null;
        Error = null;
        Etapa=0;
        Tem = new Temporal(CS);
        EsFin = false;
        EsOp3 = false;
        Renglon=new int[20];
        Nombre =new String[20];
        Uso=new boolean[20];
        Leido=new boolean[20];
        for (int i=0; i<20 ; ++i)
         { Uso[i]=false; }
        EE=null;
      }

    public boolean Conectar ( )
      {
        if (NomHost==null) { Error="No se definio la IP de Sisinf para este servidor"; return false; }
        try
          {
            // Port 1077 is fixed; the socket and its streams are kept for the life of the session.
            SocketHost=new Socket(NomHost,1077);
            EntSocket=new DataInputStream(SocketHost.getInputStream());
            SalSocket=SocketHost.getOutputStream();
            return true;
          }
        catch (IOException errs)
          {
            Error="No se puede iniciar comunicacion al HOST "+errs.toString();
            return false;
          }
      }

    public void Desconectar ( )
      {
        if (SocketHost!=null)
            try { SocketHost.close(); }
            catch (IOException errs) {}
        SocketHost=null;
      }

   public void valueBound(HttpSessionBindingEvent event) {}

   /**
    * Called by the container when the session drops the attribute or is invalidated; the wait
    * thread is stopped before the socket is closed so it is not left writing to it.
    */
   public void valueUnbound(HttpSessionBindingEvent event)
	{ if (EE!=null) FinEspera(); 
          Desconectar(); 
        }

    public String SacarError ( )
       { return Error; }

    public boolean CargarProg ( HttpServletRequest request, String Programa )
      {
        byte Buf[];
        byte TBuf[];
        int ncar;
        String Parm;

        if (Programa==null) { Error="No se definio el programa Sisinf a ejecutar"; return false; }
        // Message layout: first byte is the total length including this 3-byte header, then
        // protocol version, then initial key, then the unmasked text cut to 80 characters; e.g.
        // program ABC gives /P=ABC,X, 8 characters, header byte 11.
        Parm="/P="+Programa+",X";
        // enviar renglon de informacion
        ncar=Parm.length();
        if (ncar>80) ncar=80;
        Buf=new byte[ncar+3];
        Buf[0]=(byte)(ncar+3);
        Buf[1]=VerJava;
        Buf[2]=(byte)Clave;
        TBuf=Parm.getBytes();
        for (int i=0; i<ncar; ++i)
	   Buf[i+3]=TBuf[i];
        try
          {
            SalSocket.write(Buf,0,ncar+3);
            return true;
          }
        catch (IOException errs)
          {
            Error="No se puede comunicar con HOST "+errs.toString();
            return false;
          }
      }

    /**
     * Returns true when a page should be sent, because the program paused for a read, started a
     * new page or finished (see EsFin), and false with Error set on any failure or unknown opcode.
     */
    public boolean Ejecucion( HttpServletRequest request, HttpServletResponse response )
      {
	byte Buf[]=new byte[1000];
        byte TBuf[];
        int nb;
        int oper,ren,ncar,ind,NumT, idx;
        int ncarinf,j;
        boolean ConEjec=true;
        boolean Cambio;
        String NomArc;
        String NomDir;
        String Err1,Err2;
        String LetD,SInf=null;
        String UltEsc=null;

        // A new request has arrived, so the thread writing between requests is stopped and joined
        // before this method uses the socket.
        if (EE!=null) FinEspera();
        while (ConEjec)
          {
            try
              {
                // In stage 2 the read opcode was consumed but its operands were left in the
                // stream, so it resumes here without reading another opcode.
                if (EsOp3) { oper=3; EsOp3=false; }
                else  oper=LeerRed(1);
                switch (oper)
                  {
		    case 5: // Error con textos en 1 byte
                    case 6: // Error fatal con textos en 1 byte
                    case 55: // Error con textos en 1 byte por TELNET
                    case 56: // Error fatal con textos en 1 byte por TELNET
                            ncar=LeerRed(1);
                            // Opcodes 5 and 6 carry masked text, 55 and 56 plain text; each of the
                            // two texts has a one-byte length prefix.
                            if (oper==5 || oper==6) LeerRedX(Buf,0,ncar);
                            if (oper==55 || oper==56) LeerRed(Buf,0,ncar);
                            Err1=new String(Buf,0,ncar);
                            ncar=LeerRed(1);
                            if (oper==5 || oper==6) LeerRedX(Buf,0,ncar);
                            if (oper==55 || oper==56) LeerRed(Buf,0,ncar);
                            Err2=new String(Buf,0,ncar);
                            // Each message is acknowledged before continuing; only fatal codes 6
                            // and 56 record the texts in Error, and only if no earlier error is
                            // kept.
                            Buf[0]=1;
                            Buf[1]=0;
                            SalSocket.write(Buf,0,2);
                            if (Error==null && (oper==6 || oper == 56) )
                                Error=Err1.toLowerCase()+" "+Err2.toLowerCase();
                        break;
                    case 4:  // Fin de informacion
			ind=LeerRed(1);
                        // After any page stage, indicators other than 3 and 4 count as a normal
                        // finish and the last page is still sent; otherwise the call fails,
                        // reporting the last written text when nothing else set Error.
                        if (Etapa!=0 && ind!=3 && ind!=4) { EsFin=true; ConEjec=false; break; }
                        if (Error == null) Error=UltEsc;
                        return false;
                    case 1: // Escritura
                            // Operands: row, one ignored byte, text length, another ignored byte,
                            // then the masked text.
                            ren=LeerRed(1);
                            nb=LeerRed(1);
                            ncar=LeerRed(1);
                            nb=LeerRed(1);
                            LeerRedX(Buf,0,ncar);
                            UltEsc=new String(Buf,0,ncar).trim();
                            // The Inicio-HTML marker clears the field table and sets stage 1; if
                            // it arrives in stage 2 the loop also stops so the page built so far
                            // is sent.
                            if (UltEsc.compareTo("Inicio-HTML")==0)
                              { for (idx=0 ; idx<20 ; ++idx)
                                  Uso[idx]=false;
                                if (Etapa==2) { Etapa=1; ConEjec=false; break; }
                                Etapa=1;
                                break;
                              }
                            // Only rows 3 to 21 written in stage 2 or 3 are kept as field names:
                            // an existing slot for the row is overwritten, else the first free
                            // slot is taken; with all 20 in use the text is not kept.
                            if (ren>2 && ren<22 && (Etapa==2 || Etapa==3))
                              {
                                Cambio=false;
                                for (idx=0 ; idx<20 ; ++idx)
                                  if (Uso[idx] && Renglon[idx]==ren )
                                    { Nombre[idx]=UltEsc;
                                      Leido[idx]=false;
                                      Cambio=true;
                                      break;
                                    }
                                if (!Cambio)
				  for (idx=0 ; idx<20 ; ++idx)
                                    if (!Uso[idx])
                                      { Uso[idx]=true;
                                        Renglon[idx]=ren;
                                        Nombre[idx]=UltEsc;
                                        Leido[idx]=false;
                                        break;
                                      }
                              }
                        break;
                    case 3: // Lectura
                            // Reads are only valid after an HTML temporary file was closed; in
                            // stage 2 the page is sent first and the read resumes on the next
                            // request through EsOp3.
                            if (Etapa!=2 && Etapa!=3) { Error="Estructura del programa no es correcta"; return false; }
                            if (Etapa==2) { Etapa=3; EsOp3=true; ConEjec=false; break; }
                            // Operands: row, one ignored byte, maximum input length, then two
                            // ignored bytes.
                            ren=LeerRed(1);
                            ind=LeerRed(1);
                            ncar=LeerRed(1);
                            ind=LeerRed(1);
                            ind=LeerRed(1);
                            // SInf stays null when no slot matches, the slot was already answered,
                            // or the request lacks the parameter; each of these sends the masked
                            // '/' reply below instead of a value.
                            SInf=null;
                            for (int k=0 ; k<20 ; ++k)
                              if (Uso[k] && ren == Renglon[k])
                                {
                                  if (Leido[k]) break;
                                  Leido[k]=true;
                                  SInf=request.getParameter(Nombre[k]);
                                  if (SInf==null) break;
                                  ncarinf=SInf.length();
                                  if (ncarinf>ncar) ncarinf=ncar;
                                  // Reply is a length byte counting itself, then the masked
                                  // parameter cut to the host's maximum; e.g. value hola with
                                  // maximum 3 sends 4 followed by three masked bytes.
                                  Buf[0]=(byte)(ncarinf+1);
                                  TBuf=SInf.getBytes();
				  for (j=0; j<ncarinf;++j)
                                    Buf[j+1]=ConvX(TBuf[j]);
                                  TBuf=null;
                                  SalSocket.write(Buf,0,ncarinf+1);
                                }
                            if (SInf!=null) break;
                            Buf[0]=2;
                            Buf[1]=ConvX((byte)'/');
                            SalSocket.write(Buf,0,2);
                        break;
                    case 2:
                            // Para seguir de la escritura 0
                        break;

            case 62:
              { NumT=LeerRed(3);
                ncar=LeerRed(2);
                LeerRedX(Buf,0,ncar);
                if (! Tem.EscribirTemporal(NumT,ncar,Buf))
                  {
                    Error=Tem.ErrorTemporal();
                    Buf[0]=2; Buf[1]=4;
                    SalSocket.write(Buf,0,2);
                  }
                else
                  {
                    Buf[0]=2; Buf[1]=0;
                    SalSocket.write(Buf,0,2);
                  }
              }
              break;                            
            case 63:
              { NumT=LeerRed(3);
                ncar=LeerRed(2);
                // Read from temporary file: failure replies with status 4 in a four-byte header,
                // and a negative length from Tem replies with status 1.
                if (! Tem.LeerTemporal(NumT,ncar,Buf))
                  {
                    Error=Tem.ErrorTemporal();
                    Buf[0]=0; Buf[1]=4; Buf[2]=5; Buf[3]=0;
                    SalSocket.write(Buf,0,4);
                  }
                else
                  {
                    if ((ncar=Tem.SacarLonT()) < 0)
                      {
                        Buf[0]=0; Buf[1]=4; Buf[2]=0; Buf[3]=1;
                        SalSocket.write(Buf,0,4);
                      }
                    else
                      {
                        // Header holds the total length as two base-100 digits, two zero status
                        // bytes, then the data length likewise; e.g. 250 data bytes give
                        // 2,56,0,0,2,50. The data Tem left from offset 6 is masked in place.
                        Buf[0]=(byte)((ncar+6)/100);
                        Buf[1]=(byte)((ncar+6)%100);
                        Buf[2]=0; Buf[3]=0;
                        Buf[4]=(byte)(ncar/100);
                        Buf[5]=(byte)(ncar%100);
                        for (int i=0 ; i<ncar; ++i)
                          Buf[i+6]=ConvX(Buf[i+6]);
                        SalSocket.write(Buf,0,ncar+6);
                      }
                  }
              }
              break;
            case 60: // Abrir Temporal
                // Open temporary file: indicator byte, then three length-prefixed masked texts; a
                // zero length leaves the text null. All are read before the stage check so the
                // stream and key stay aligned.
                ind=LeerRed(1);
                ncar=LeerRed(1);
                if (ncar > 0)
                   { LeerRedX(Buf,0,ncar);
                     NomArc=new String(Buf,0,ncar);
                   }
                else NomArc=null;
                ncar=LeerRed(1);
                if (ncar > 0)
                   { LeerRedX(Buf,0,ncar);
                     NomDir=new String(Buf,0,ncar);
                   }
                else NomDir=null;
                ncar=LeerRed(1);
                if (ncar > 0)
                   { LeerRedX(Buf,0,ncar);
                     LetD=new String(Buf,0,ncar);
                   }
                else LetD=null;
                // Files can only be opened in stage 1; status 1 rejects, 2 reports Tem's failure,
                // and success returns status 0 plus the file number from Tem.
                if (Etapa!=1)
                  {
                    Error="Estructura del programa no es correcta";
                    Buf[0]=2;
                    Buf[1]=1;
                    SalSocket.write(Buf,0,2);
                  }
                else if (! Tem.AbrirTemporal(ind,NomDir,request,response))
                  {
                    Error=Tem.ErrorTemporal();
                    Buf[0]=2;
                    Buf[1]=2;
                    SalSocket.write(Buf,0,2);
                  }
                else
                  {
                    Buf[0]=3;
                    Buf[1]=0;
                    Buf[2]=(byte)Tem.SacarNumT();
                    SalSocket.write(Buf,0,3);
                  }
              break;
            case 61: // Cerrar Temporal
                NumT=LeerRed(3);
                if (! Tem.CerrarTemporal(NumT))
                  {
                    if (Error == null ) Error=Tem.ErrorTemporal();
                    Buf[0]=2;
                    Buf[1]=3;
                    SalSocket.write(Buf,0,2);
                  }
                else
                  {
                    Buf[0]=2;
                    Buf[1]=0;
                    SalSocket.write(Buf,0,2);
                    // Closing an HTML temporary file moves to stage 2, where rows written become
                    // fields and reads are allowed.
                    if ( Tem.EsHTML() ) Etapa=2;
                  }
              break;

                    default:
                        Error="Programa de Sisinf con instrucciones NO ejecutables en paginas";
                        return false;
                  }
              }
            catch (IOException errs)
              {
                Error="No se puede comunicar con HOST "+errs.toString();
                return false;
              }
          }
        return true;
      }

    /**
     * Reads nb bytes at bi, then unmasks each in order, advancing the key once per byte.
     */
    private void LeerRedX ( byte Buf[], int bi, int nb )
       throws IOException
      {
        int i,j;
        LeerRed(Buf,bi,nb);
        for (i=0,j=bi;i<nb;j++,i++) Buf[j]=ConvX(Buf[j]);
      }

    /**
     * Doubles the key modulo 107 before use, so it stays in 1..106; e.g. 37 becomes 74, then 41.
     * Only bytes 0..127 are XORed, and as the key is below 128 they stay in that range; other
     * bytes pass unchanged but still use up a key step.
     */
    public byte ConvX( byte bc )
   {
        Clave=Clave+Clave; if (Clave > 107 ) Clave=Clave-107;
        if (bc>=0 && bc<=127) bc=(byte)(bc^Clave);
        return bc;
   }

    /**
     * Loops because read may return fewer bytes than asked; end of stream becomes an EOFException,
     * which Ejecucion reports as a communication error.
     */
    private void LeerRed ( byte Buf[], int bi, int nb )
       throws IOException
      {
	int bl;
        while ( nb > 0 )
           { bl=EntSocket.read(Buf,bi,nb);
             if (bl == -1) throw new EOFException("El HOST cerro la comunicacion");
             bi=bi+bl; nb=nb-bl;
           }
      }

    /**
     * Decodes a numeric operand: 1 is one byte, 3 one byte minus 1, 2 two base-100 digits (3,25
     * gives 325), 4 the same minus 1; any other code returns 0 without reading.
     */
    private int LeerRed ( int Op )
       throws IOException
      {
	int val=0;
	
        switch(Op)
        {
            case 3: val=EntSocket.readUnsignedByte()-1;
                break;
            case 1: val=EntSocket.readUnsignedByte();
                break;
            case 2: val=EntSocket.readUnsignedByte()*100+EntSocket.readUnsignedByte();
                break;
            case 4: val=(EntSocket.readUnsignedByte()*100+EntSocket.readUnsignedByte())-1;
                break;
        }
	return val;
      }

    /**
     * Writes one or two zero bytes, unmasked, without advancing the key.
     */
    private void EscribirRed ( int op )
       throws IOException
      {
        byte Buf[]=new byte[2];

        Buf[0]=0; Buf[1]=0;
        if (op == 1) SalSocket.write(Buf,0,1);
        if (op == 2) SalSocket.write(Buf,0,2);
      }

    public String SacarPagina()
      {
        return Tem.SacarPagina();
      }

    public boolean EsFin ( )
      { return EsFin; }

    public void PonerCK ( HttpServletResponse response)
      { Tem.PonerCK(response); }

    /**
     * Called after a page is sent; the thread uses the socket until the next Ejecucion or session
     * unbinding calls FinEspera.
     */
    public void InicioEspera ( )
      {
        EE=new EspEvento(this);
        EE.inicio();
      }

    /**
     * Callers must check that EE is non-null; the join inside fin makes the thread finish before
     * the caller goes on to use the socket.
     */
    public void FinEspera ( )
      {
        EE.fin();
        EE=null;
      }

    static class EspEvento extends Thread
      {
        boolean EventoActivo;
        final Proceso proceso;
     
        public EspEvento(Proceso proceso) {
          this.proceso = proceso;
        }

        public void inicio() {
          EventoActivo = true;
          start();
        }

        public void fin() {
          EventoActivo=false;
          interrupt();
          try { join();} 
          catch (InterruptedException e){}
        }

        /**
         * Counts one-second sleeps and, every 180 of them, writes a single zero byte to the host;
         * a write failure ends the thread, and an interrupt from fin only cuts a sleep short
         * before the flag is checked again.
         */
        public void run()
          { int seg=0;
            while(EventoActivo)
                 { try { sleep(1000); }
                   catch (InterruptedException e){};
                   if (++seg >= 180)
                     { try { proceso.EscribirRed(1); }
                       catch (IOException e)
                         { EventoActivo=false; }
                       seg=0;
                     }
                 }
          }
      }
  }
