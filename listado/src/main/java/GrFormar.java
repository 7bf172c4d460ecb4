/*
 * Drawing surface for IMA figures: it starts as a blank ARGB image filled with color c or as a
 * copy of another image. Callers then draw lines, polygons, arcs, text and images, crop, rotate or
 * overlay marks, and Construye returns the current image. Color indices of 16 or more mean none;
 * Col turns them into null so Figura skips that fill or outline. Nueva replaces both im and g, so
 * after CortaImagen or Rotacion all drawing goes to the new buffer.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

/** Dibujo o fotografia de un IMA. Colores 16 y 17: ninguno. */
class GrFormar {

	private BufferedImage im;
	private Graphics2D g;
	private GrColor color;
	private GrLinea linea;
	private boolean inv;	// Eje y hacia arriba
	private int rx,ry;	// Esquinas redondeadas de los rectangulos

	GrFormar(int w, int h, int c, GrColor color, GrLinea linea) {
		this.color=color; this.linea=linea;
		Nueva(w,h);
		// Outline color 17 means the background is filled only, with no border.
		Figura(new Rectangle(0,0,w,h),17,null,c);
	}

	GrFormar(Image i, GrColor color, GrLinea linea) {
		this.color=color; this.linea=linea;
		Nueva(i.getWidth(null),i.getHeight(null));
		g.drawImage(i,0,0,null);
	}

	private void Nueva(int w, int h) {
		im=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		g=im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	}

	private Color Col(int n, int f) { return n<16 ? color.color(n,f) : null; }

	private void Figura(Shape s, int cl, BasicStroke bs, int cf) {
		Color c=Col(cf,1);
		if(c!=null) { g.setColor(c); g.fill(s); }
		c=Col(cl,0);
		if(c!=null) { g.setColor(c); g.setStroke(bs); g.draw(s); }
	}

	/**
	 * With the y axis inverted, positions are measured from the bottom and heights change sign.
	 */
	int Iy(int y) { return inv ? im.getHeight()-y : y; }
	int Ih(int h) { return inv ? -h : h; }

	void InvEje(int n) { inv=n!=0; }

	// Opcion distinta de 0: rectangulos con esquinas redondeadas de x por y
	void OpcionFiguras(int opc, int y, int x) { rx=opc!=0 ? x : 0; ry=opc!=0 ? y : 0; }

	// Tipo: linea de GrLinea; extremo: 0 recto, 1 redondo, 2 cuadrado
	void Linea(int x1, int y1, int x2, int y2, int c, int e, int ce, int opc) {
		BasicStroke b=linea.BS[e];
		// Keeps the width, join and dash pattern of the line type but swaps in the requested cap;
		// fill 17 leaves the line unfilled.
		Figura(new Line2D.Float(x1,y1,x2,y2),c,new BasicStroke(b.getLineWidth(),ce,b.getLineJoin(),b.getMiterLimit(),b.getDashArray(),0),17);
	}

	void Polygono(int xp[], int yp[], int n, int cl, int ef, int cf, boolean rect) {
		Shape s=new Polygon(xp,yp,n);
		// With rounding set, a rectangle is replaced by a rounded rectangle over its bounds,
		// whatever points were given.
		if(rect && (rx!=0 || ry!=0)) { Rectangle r=s.getBounds(); s=new RoundRectangle2D.Float(r.x,r.y,r.width,r.height,rx,ry); }
		Figura(s,cl,linea.BS[ef],cf);
	}

	// Angulos en grados; sin relleno, solo el arco
	void Arco(int x, int y, int w, int h, int ai, int af, int cl, int ef, int cf) {
		// Extent is af-ai; without a fill color the arc stays open instead of closing as a pie.
		Figura(new Arc2D.Float(x,y,w,h,ai,af-ai,Col(cf,1)==null ? Arc2D.OPEN : Arc2D.PIE),cl,linea.BS[ef],cf);
	}

	// y: linea base; j: 0 izquierda, 1 derecha, 3 centrado en x; w: ancho del texto (0 el suyo); ef: 1 negrita, 2 subrayado, 4 cursiva
	void Texto(int x, int y, int j, String s, int nf, int h, int w, int cf, int cl, int ef, int cs) {
		if(s==null) return;
		// Bit 1 maps to Font.BOLD and bit 4 halves to Font.ITALIC, so ef=5 gives bold italic.
		Font f=new Font(nf==0 ? "Dialog" : ParmSis.SacarFontImp(nf),(ef&1) | (ef&4)/2,h);
		FontMetrics m=g.getFontMetrics(f);
		int a=m.stringWidth(s);
		// Stretches the font horizontally by w/a so the text spans exactly w pixels.
		if(w!=0 && a!=0) { f=f.deriveFont(AffineTransform.getScaleInstance((double)w/a,1)); a=w; }
		if(j==1) x-=a; else if(j==3) x-=a/2;
		// The background box runs from the ascent line over the full line height; outline 17
		// leaves it without a border.
		Figura(new Rectangle(x,y-m.getAscent(),a,m.getHeight()),17,null,cf);
		Color c=Col(cl,0);
		if(c==null) return;
		g.setColor(c); g.setFont(f);
		g.drawString(s,x,y);
		if((ef&2)!=0) { g.setStroke(linea.BS[0]); g.drawLine(x,y+2,x+a,y+2); }
	}

	void Imagen(Image i, int x, int y) { g.drawImage(i,x,y,null); }

	void Imagen(Image i, int x, int y, int w, int h, int c) {
		g.drawImage(i,x,y,w,h,null);
		Figura(new Rectangle(x,y,w,h),c,linea.BS[0],17);
	}

	void CortaImagen(int x, int y, int w, int h) {
		BufferedImage a=im;
		Nueva(w,h);
		g.drawImage(a,-x,-y,null);
	}

	// n cuartos de vuelta a la derecha
	void Rotacion(int n) {
		// n&3 reduces any count to 0 to 3 turns, so 5 gives one turn and -1 gives three.
		for(int k=0; k<(n&3); k++) {
			BufferedImage a=im;
			Nueva(a.getHeight(),a.getWidth());
			// Moving right by the old height and then rotating by a quarter turn puts the rotated
			// old image exactly inside the swapped dimensions.
			g.translate(a.getHeight(),0); g.rotate(Math.PI/2);
			g.drawImage(a,0,0,null);
			g.setTransform(new AffineTransform());
		}
	}

	void IncluirMarca(int num, IMA ima) { Incluye(ima,num); }
	void IncluirMarca(IMA ima) { Incluye(ima,-1); }

	private void Incluye(IMA ima, int num) {
		for(int i=0; i<ima.TotMar; i++) { MAR m=(MAR)ima.Marca.get(i);
			// num -1 paints every mark; otherwise only marks with that number are painted.
			if(num==-1 || m.num==num) m.Pinta(g,null,color);
		}
	}

	Image Construye() { return im; }
}
