/*
 * Draws a statistical chart into an ARGB image: type 1 is pie, 2 bars, 3 lines and 4 areas. The
 * caller sets options with the B methods, adds each series with Serie and then its data with Dato,
 * which appends to the last series added, and finally calls Construye. Construye stores the pie
 * arcs and bar polygons it draws in each datum, and MarcaA and MarcaP read them back as hit areas.
 * The fields mn, mx, py0 and py1 are set inside Construye before Y uses them to map values to
 * pixels.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Vector;

/** Grafica: 1 pastel, 2 barras, 3 lineas, 4 areas. */
class GrEstad {

	private int tipo,W,H,w,h;
	private String Tit,Sub,LetY,LetX;
	private GrColor color; private GrLinea linea;
	private boolean series,valor,lindoble,tiempo;
	private int dim;
	/**
	 * Color indices for the background, lines, series labels, title, subtitle and the remaining
	 * text.
	 */
	private int NcF=15,NcL=0,NcS=7,NcT=0,NcST=0,NcE=0;
	private Vector<Ser> ser=new Vector<Ser>();
	private Graphics2D g;
	private Font fe=new Font("SansSerif",Font.PLAIN,10);
	private NumberFormat nf=NumberFormat.getInstance();
	private double mn,mx;
	private int py0,py1;

	private static class Ser { String et; int col,efe; Vector<Dat> dat=new Vector<Dat>(); }
	private static class Dat { String et; double v; int col,efe,mar; Arc2D a; Polygon p; }

	GrEstad(int tipo, int w, int h, String Tit, String Sub, String LetY, String LetX, GrColor color, GrLinea linea) {
		// W and H keep the size from construction for Compara; w and h can be changed later by
		// BMedidas.
		this.tipo=tipo; W=this.w=w; H=this.h=h;
		this.Tit=Tit; this.Sub=Sub; this.LetY=LetY; this.LetX=LetX;
		this.color=color; this.linea=linea;
		nf.setMaximumFractionDigits(8);
	}

	void BMedidas(int w, int h) { this.w=w; this.h=h; }
	void BSeries(boolean b) { series=b; }
	void BValor(boolean b) { valor=b; }
	void BLinDoble(boolean b) { lindoble=b; }
	void BTiempo(boolean b) { tiempo=b; }
	void BDim(int n) { dim=n; }
	void BColor(int f) { NcF=f; }
	void BColores(int f, int l, int s, int t, int st, int e) { NcF=f; NcL=l; NcS=s; NcT=t; NcST=st; NcE=e; }

	void Serie(String et, int col, int efe) {
		Ser s=new Ser(); s.et=et; s.col=col; s.efe=efe;
		ser.add(s);
	}

	void Dato(String et, double v, int col, int efe, int mar) {
		Dat d=new Dat(); d.et=et; d.v=v; d.col=col; d.efe=efe; d.mar=mar;
		ser.lastElement().dat.add(d);
	}

	int Tipo() { return tipo; }
	/**
	 * These return the last valid index, not a count, so an empty chart gives -1.
	 */
	int NumSer() { return ser.size()-1; }
	int NumDat(int i) { return ser.get(i).dat.size()-1; }
	int NumMar(int i, int j) { return ser.get(i).dat.get(j).mar; }
	Arc2D MarcaA(int i, int j) { return ser.get(i).dat.get(j).a; }
	Polygon MarcaP(int i, int j) { return ser.get(i).dat.get(j).p; }

	// Otras medidas, fondo u opciones de color: hay que volver a construirla
	boolean Compara(int w, int h, int c, int o) {
		GrColor t=new GrColor(); t.Ajusta(o);
		// Only the background index and the colors at index 1 of a GrColor adjusted with o are
		// compared; other options do not force a rebuild.
		return w!=W || h!=H || c!=NcF || !t.color(1,1).equals(color.color(1,1)) || !t.color(1,0).equals(color.color(1,0));
	}

	// Texto con su parte de arriba en y; j: 0 izquierda, 1 derecha, 3 centrado en x. Da la y de abajo
	private int Tx(String s, Font f, int c, int x, int y, int j) {
		if(s==null) return y;
		g.setFont(f); g.setColor(color.color(c,0));
		FontMetrics m=g.getFontMetrics();
		int a=m.stringWidth(s);
		g.drawString(s,j==1 ? x-a : j==3 ? x-a/2 : x,y+m.getAscent());
		return y+m.getHeight();
	}

	private void Fig(Shape s, Color c, int efe) {
		g.setColor(c); g.fill(s);
		g.setColor(color.color(NcL,0)); g.setStroke(linea.BS[efe]); g.draw(s);
	}

	/**
	 * Maps a value linearly, with mn at py1 and mx at py0; with mn 0, mx 10, py0 50 and py1 250,
	 * v=5 gives 150.
	 */
	private int Y(double v) { return py1-(int)Math.round((v-mn)*(py1-py0)/(mx-mn)); }

	Image Construye() {
		BufferedImage im=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		g=im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color.color(NcF,1)); g.fillRect(0,0,w,h);
		FontMetrics m=g.getFontMetrics(fe);
		// Depth of the 3D effect in pixels; dim 5 on a 400x300 chart gives 30.
		int le=m.getHeight(), dd=dim*Math.min(w,h)/50, ns=ser.size(), nd=0;
		int y=Tx(Tit,new Font("SansSerif",Font.BOLD,14),NcT,w/2,4,3);
		y=Tx(Sub,new Font("SansSerif",Font.PLAIN,12),NcST,w/2,y,3)+4;
		int px0=8, px1=w-8;
		if(series) { int lw=0;
			for(Ser s : ser) lw=Math.max(lw,m.stringWidth(s.et==null ? "" : s.et));
			// The legend takes the widest label plus a swatch from the right side of the plot
			// area.
			px1-=lw+le+8;
			for(int i=0; i<ns; i++) { Ser s=ser.get(i);
				g.setColor(color.color(s.col,1)); g.fillRect(px1+8,y+i*le+2,le-4,le-4);
				Tx(s.et,fe,NcS,px1+4+le,y+i*le,0);
			}
		}
		// Each series gets its own pie in a column of width cw. Slices start at 90 degrees and use
		// negative extents, so they run clockwise in proportion to |v|; values 1 and 3 give -90
		// and -270.
		if(tipo==1) { // Pastel por serie, de las 12 a la derecha
			int cw=(px1-px0)/ns;
			double r=Math.min(cw,h-y-dd)*0.35, cy=(y+h-dd)/2.0;
			for(int i=0; i<ns; i++) { Ser s=ser.get(i);
				double t=0, an=90, cx=px0+cw*i+cw/2.0;
				for(Dat d : s.dat) t+=Math.abs(d.v);
				for(Dat d : s.dat) { double e=-360*Math.abs(d.v)/t;
					d.a=new Arc2D.Double(cx-r,cy-r,2*r,2*r,an,e,Arc2D.PIE);
					an+=e;
				}
				// Stacks dd darker copies shifted down one pixel at a time, from deepest to
				// nearest, before the top face is drawn.
				for(int k=dd; k>0; k--)
					for(Dat d : s.dat) Fig(AffineTransform.getTranslateInstance(0,k).createTransformedShape(d.a),color.color(d.col,1).darker(),d.efe);
				for(Dat d : s.dat) { Fig(d.a,color.color(d.col,1),d.efe);
					double am=Math.toRadians(d.a.getAngleStart()+d.a.getAngleExtent()/2), c=Math.cos(am);
					String et=valor ? (d.et==null ? "" : d.et+" ")+nf.format(d.v) : d.et;
					// Labels sit at 1.08 radii; on the right half (cos >= 0) they are
					// left-justified and on the left half right-justified, so they extend away
					// from the pie.
					Tx(et,fe,NcE,(int)(cx+1.08*r*c),(int)(cy-1.08*r*Math.sin(am))-le/2,c>=0 ? 0 : 1);
				}
			}
			g.dispose();
			return im;
		}
		// Both start at 0, so the scale always includes zero and the zero axis is always drawn.
		mn=0; mx=0;
		for(Ser s : ser) { nd=Math.max(nd,s.dat.size());
			for(Dat d : s.dat) { mn=Math.min(mn,d.v); mx=Math.max(mx,d.v); }
		}
		// All values equal, which can only mean all zero here, so a range of 0 to 1 is used.
		if(mx==mn) mx=1;
		py0=y+dd+le/2+(LetY!=null ? le : 0);
		py1=h-6-le-(LetX!=null ? le : 0);
		// Paso de la escala: 1, 2 o 5 por una potencia de 10, con las rayas a dos renglones o mas
		double nr=Math.max(1,(py1-py0)/(2*le)), st=Math.pow(10,Math.floor(Math.log10((mx-mn)/nr))), r=(mx-mn)/st;
		// The step is raised to 2, 5 or 10 times st until range/step <= nr; for r=37 and nr 8 it
		// becomes 5, then the bounds round out to 0 and 40.
		st*=r<=nr ? 1 : r<=2*nr ? 2 : r<=5*nr ? 5 : 10;
		mn=Math.floor(mn/st)*st; mx=Math.ceil(mx/st)*st;
		px0+=Math.max(m.stringWidth(nf.format(mn)),m.stringWidth(nf.format(mx)))+6;
		px1-=dd;
		Tx(LetY,fe,NcE,8,y,0);
		Tx(LetX,fe,NcE,px1,h-4-le,1);
		g.setStroke(linea.BS[0]);
		// The half-step slack keeps the top tick even when repeated addition of st drifts below
		// mx.
		for(double v=mn; v<=mx+st/2; v+=st) { Tx(nf.format(v),fe,NcE,px0-6,Y(v)-le/2,1);
			g.setColor(color.color(NcL,0)); g.drawLine(px0-3,Y(v),px0,Y(v));
		}
		for(int k=0; k<(lindoble ? 2 : 1); k++) { g.setColor(color.color(NcL,0));
			// With lindoble the axes are drawn twice, the copy 2 pixels further out.
			g.drawLine(px0-2*k,py0,px0-2*k,py1); g.drawLine(px0,Y(0)+2*k,px1,Y(0)+2*k);
		}
		double sw=(double)(px1-px0)/nd;
		int xp[]=new int[nd];
		// Time axes for lines and areas spread the points across the full width, ends included;
		// otherwise each point is centered in a slot of width sw.
		for(int j=0; j<nd; j++) xp[j]=px0+(int)(tipo!=2 && tiempo ? (nd>1 ? j*(px1-px0)/(nd-1.0) : 0) : (j+0.5)*sw);
		// Category labels come only from the first series.
		for(int j=0; j<ser.get(0).dat.size(); j++) Tx(ser.get(0).dat.get(j).et,fe,NcE,xp[j],py1+2,3);
		for(int i=0; i<ns; i++) { Ser s=ser.get(i);
			// Bars fill 80% of a slot, split evenly among the series; the two extra entries in xs
			// and ys close the area polygon.
			int n=s.dat.size(), bw=(int)(sw*0.8/ns), xs[]=new int[n+2], ys[]=new int[n+2];
			for(int j=0; j<n; j++) { Dat d=s.dat.get(j);
				int x=xp[j]-(int)(sw*0.4)+i*bw, y0=Y(0), yv=Y(d.v);
				xs[j]=xp[j]; ys[j]=yv;
				if(tipo==2) {
					if(dd>0) { Color c=color.color(d.col,1).darker();
						// Top and side faces are drawn offset dd up and right before the front
						// face so the front covers their edges.
						Fig(new Polygon(new int[] {x,x+dd,x+bw+dd,x+bw},new int[] {yv,yv-dd,yv-dd,yv},4),c,d.efe);
						Fig(new Polygon(new int[] {x+bw,x+bw+dd,x+bw+dd,x+bw},new int[] {yv,yv-dd,y0-dd,y0},4),c,d.efe);
					}
					d.p=new Polygon(new int[] {x,x+bw,x+bw,x},new int[] {y0,y0,yv,yv},4);
					Fig(d.p,color.color(d.col,1),d.efe);
				}
			}
			// Closes the area down to the zero line at both ends.
			if(tipo==4 && n>0) { xs[n]=xs[n-1]; ys[n]=Y(0); xs[n+1]=xs[0]; ys[n+1]=Y(0);
				g.setColor(color.color(s.col,1)); g.fillPolygon(xs,ys,n+2);
			}
			if(tipo!=2) { g.setColor(color.color(s.col,0)); g.setStroke(linea.BS[s.efe]); g.drawPolyline(xs,ys,n); }
			for(int j=0; valor && j<n; j++)
				Tx(nf.format(s.dat.get(j).v),fe,NcE,tipo==2 ? xp[j]-(int)(sw*0.4)+i*bw+bw/2 : xs[j],ys[j]-(s.dat.get(j).v>=0 ? le+dd : 0),3);
		}
		g.dispose();
		return im;
	}
}
