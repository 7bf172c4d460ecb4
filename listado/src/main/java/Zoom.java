import java.awt.Image;
import java.awt.image.BufferedImage;

/** Acercamiento: p% de la imagen alrededor de x,y (p 0, toda), para verse en w x h. */
class Zoom {

	public Image im;
	public double f;	// Escala en que se ve im

	Zoom(Image i, int x, int y, int p, int w, int h) {
		int iw=i.getWidth(null), ih=i.getHeight(null);
		if(p==0) im=i;
		else {
			int zw=iw*p/100, zh=ih*p/100;
			BufferedImage b=new BufferedImage(zw,zh,BufferedImage.TYPE_INT_ARGB);
			// Centres the p% window on x,y but clamps its corner to 0..iw-zw, so the window never
			// runs past the image edge.
			b.createGraphics().drawImage(i,-Math.max(0,Math.min(x-zw/2,iw-zw)),-Math.max(0,Math.min(y-zh/2,ih-zh)),null);
			im=b; iw=zw;
		}
		// The scale comes from the width actually shown, cropped or whole.
		f=(double)w/iw;
	}

	void Limpia() { im.flush(); im=null; }
}
