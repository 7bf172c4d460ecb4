/*
 * Servlet that ties each browser session to one Proceso connected to the Sisinf host, with GET and
 * POST handled alike. Init parameters IP, Programa, URL and HOST configure it. A new session
 * connects and loads the program before the first Ejecucion, later requests reuse the Proceso
 * stored in the session, and the session is invalidated on failure or when the program finishes.
 */
package pd;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Sisinf extends HttpServlet
{
  private String NomHost, Programa;
  private String LigaSis, LigaSer;

  public void init ( ServletConfig config)
   throws ServletException
  {
    super.init(config);
    NomHost = config.getInitParameter("IP");
    Programa = config.getInitParameter("Programa");
    LigaSis = config.getInitParameter("URL");
    LigaSer = config.getInitParameter("HOST");
    return;
  }

  public void doPost ( HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException
  {
    doGet(request,response);
    return;
  }

  public void doGet ( HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    HttpSession session=request.getSession(true);
    Proceso propag;
    String pagina;

    if (session.isNew()) {
      // Sessions expire after 15 idle minutes; invalidation unbinds the Proceso, which stops its
      // wait thread and closes the socket.
      session.setMaxInactiveInterval(15*60);
      propag=new Proceso(NomHost,this);
      if (! propag.Conectar()) {
        FormaError(response,1,propag.SacarError());
        session.invalidate();
        return;
      }
      if (! propag.CargarProg(request,Programa)) {
        FormaError(response,1,propag.SacarError());
        session.invalidate();
        propag.Desconectar();
        propag=null;
        return;
      }
      session.setAttribute("propag",propag);
    }
    else propag=(Proceso)session.getAttribute("propag");
    // Runs the program until its next page; on failure the error page is sent and the session and
    // connection are ended.
    if (! propag.Ejecucion(request,response))
    {
      FormaError(response,2,propag.SacarError());
      session.invalidate();
      propag.Desconectar();
      propag=null;
      return;
    }
    response.setContentType("text/html");
    response.setHeader("Cache-control","no-cache");
    response.setHeader("Pragma","no-cache");
    propag.PonerCK(response);
    PrintWriter out=response.getWriter();
    pagina=propag.SacarPagina();
    // The buffer is sized to the page's character count before anything is written.
    response.setBufferSize(pagina.length());
    out.println(pagina);
    out.close();

    // A finished program ends the session; otherwise the wait thread keeps writing to the host
    // until the next request arrives.
    if (propag.EsFin()) {
      session.invalidate();
      propag.Desconectar();
      propag=null;
      return;
    }
    propag.InicioEspera();
    return;
  }

  /**
   * parte 1 marks servlet-side failures such as connecting or loading, 2 failures during program
   * execution; the message is inserted into the page as given.
   */
  public void FormaError(HttpServletResponse response, int parte, String Error )
   throws ServletException, IOException
  {
    String titulo;
    response.setContentType("text/html");
    PrintWriter out=response.getWriter();
    titulo="Error de proceso";
    out.println("<HTML>\n"+
                "<HEAD><TITLE>"+titulo+"</TITLE></HEAD>\n"+
                "<BODY BGCOLOR=\"#FDF5E6\">\n" +
                "<H1 ALIGN=CENTER>" + titulo + "</H1>\n"+
                "<P> Se ha tenido un error en "+
                "el proceso de su pagina. </P>");
    if (parte==1) out.println("<P> Error en Servlet </P>");
    if (parte==2) out.println("<P> Error en Programa de Sisinf </P>");
    out.println("<P> "+Error+" </P>\n"+
                "</BODY>\n"+
                "</HTML>");
    out.close();
  }

  /**
   * Uses the URL init parameter when set, else the URL of this request; returns null only if both
   * are missing.
   */
  public String SacarURL(HttpServletRequest request)
   { StringBuffer SB;
     if (LigaSis == null)
       { SB=request.getRequestURL();
         if (SB != null)
           return new String(SB);
       }
     return LigaSis; }

  /**
   * The HOST init parameter, or the client's remote host when it is not configured.
   */
  public String SacarSer(HttpServletRequest request)
   { if (LigaSer == null)
       return request.getRemoteHost();
     return LigaSer; }

}
