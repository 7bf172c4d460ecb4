/*
 * Supplies colours from a fixed 16-entry palette or a 16-step grey ramp. The mode opc, set by
 * Ajusta from option bits, decides how color(n, f) maps an index and flag to a Color.
 */
import java.awt.Color;

	class GrColor {
		
		// Colores normales y escala de grises
		private Color colC[];
		private Color colT[];
		
		private int Rojo[] =  {0,0,0,0,128,128,128,192,128,0,0,0,255,255,255,255};
		private int Verde[] = {0,0,128,128,0,0,128,192,128,0,255,255,0,0,255,255};
		private int Azul[] =  {0,128,0,128,0,128,0,192,128,255,0,255,0,255,0,255};
		private int opc;
	
		GrColor () {
			colC = new Color[16];
			colT = new Color[16];
			opc = 1;
			for (int i=0; i<16; i++) {
				// Step 17 spreads the ramp from 0 to 255, since 17 * 15 = 255.
				int t = 17*i;	// Gris (i/15*255)
				colC[i] = new Color (Rojo[i],Verde[i],Azul[i]);
				colT[i] = new Color (t,t,t);
			}
		}
		
		public Color color (int n, int f) {
			switch (opc) {
				case 1: return colC[n];
				case 2: return colC[(f==1 ? 15 : 0)];
				case 3: return colT[n];
				case 4: return (f==1 ? colT[n] : colT [0]);
			}
			return null;
		}
		
		/**
		 * The highest of bits 8, 4 and 2 wins; for example, n=6 gives mode 3.
		 */
		public void Ajusta (int n) {
			if ((n&0xe)==0) opc = 1;
			if ((n&2)!=0) opc = 2;
			if ((n&4)!=0) opc = 3;
			if ((n&8)!=0) opc = 4;
		}
	}
