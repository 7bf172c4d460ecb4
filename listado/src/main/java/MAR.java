import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/** Marca: area numerada de la imagen, con su etiqueta. */
class MAR {

	public int num;
	public boolean pet;	// Etiqueta a la vista
	public int px,py,ww,hh;	// Limites
	private Shape s;
	private int cl=17,cf=17;	// Colores de linea y relleno: solo se ven las marcas de punto
	private String et;
	private Rectangle re;	// Area de la etiqueta
	private int ba;
	private Font fnt;

	MAR(int num, Shape s) {
		this.num=num; this.s=s;
		Rectangle r=s.getBounds2D().getBounds();
		px=r.x; py=r.y; ww=r.width; hh=r.height;
	}

	MAR(int num, int tp, int xp[], int yp[]) { this(num,new Polygon(xp,yp,xp.length)); }

	/**
	 * ai and af are the start and end angles in degrees; Arc2D takes the extent, af-ai.
	 */
	MAR(int num, double x, double y, double w, double h, double ai, double af) { this(num,new Arc2D.Double(x,y,w,h,ai,af-ai,Arc2D.PIE)); }

	MAR(int num, int x, int y, int w, int h) { this(num,new Rectangle(x,y,w,h)); }

	// Marca de punto en x,y de tm de lado: tipo 1 circulo, 2 triangulo, otro cuadrado
	MAR(int num, int tp, int cl, int cf, int x, int y, int tm) {
		// tm/2 uses integer division, so for tm of 7 the shape starts 3 px before x,y but is 7 px
		// wide.
		this(num,tp==1 ? new Ellipse2D.Float(x-tm/2,y-tm/2,tm,tm) :
		         tp==2 ? new Polygon(new int[] {x,x+tm/2,x-tm/2},new int[] {y-tm/2,y+tm/2,y+tm/2},3) : new Rectangle(x-tm/2,y-tm/2,tm,tm));
		this.cl=cl; this.cf=cf;
	}

	void OpcMar(String et, int a, int b, int c, int d, int e) { this.et=et; }

	/**
	 * Tested against the untransformed shape, in the coordinates given to the constructor.
	 */
	boolean MouseEnMarca(int x, int y) { return s.contains(x,y); }

	void Pinta(Graphics2D g, AffineTransform aft, GrColor color) {
		Shape t=aft==null ? s : aft.createTransformedShape(s);
		if(cf<16) { g.setColor(color.color(cf,1)); g.fill(t); }
		if(cl<16) { g.setColor(color.color(cl,0)); g.draw(t); }
		// The label appears only after Rec(...) has set re and fnt, and it is drawn without the
		// transform.
		if(!pet || re==null) return;
		g.setColor(color.color(15,1)); g.fill(re);
		g.setColor(color.color(0,0)); g.drawRect(re.x,re.y,re.width-1,re.height-1);
		g.setFont(fnt); g.drawString(et,re.x+3,re.y+ba);
	}

	Rectangle Rec() { return re; }

	// Etiqueta junto al raton (msx,msy), dentro de la imagen xd,yd,wd,hd
	Rectangle Rec(int xd, int yd, int wd, int hd, Font fnt, FontRenderContext frc, int msx, int msy) {
		if(et==null) return null;
		this.fnt=fnt;
		Rectangle2D b=fnt.getStringBounds(et,frc);
		int w=(int)b.getWidth()+7, h=(int)b.getHeight()+4;
		// getY is the negative ascent, so the baseline sits 2 px plus the ascent below the top.
		ba=2-(int)b.getY();
		// The label goes 12 px right of and above the mouse, clamped inside the image; if it is
		// wider than the image it starts at xd.
		re=new Rectangle(Math.max(xd,Math.min(msx+12,xd+wd-w)),Math.max(yd,Math.min(msy-h,yd+hd-h)),w,h);
		return re;
	}
}
