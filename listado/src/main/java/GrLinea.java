import java.awt.BasicStroke;

class GrLinea {

	// Tipos de linea: 0 continua, 1 guiones, 2 puntos, 3 guion y punto
	public BasicStroke BS[];

	GrLinea() {
		// null gives a solid line; the other arrays alternate dash and gap lengths in pixels.
		float t[][] = { null, {6,4}, {1,3}, {6,3,1,3} };
		BS = new BasicStroke[t.length];
		for(int i=0; i<t.length; i++)
			BS[i] = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, t[i], 0);
	}
}
