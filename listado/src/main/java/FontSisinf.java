/*
 * Holds one font description decoded from a byte record by PasaInfFont. DefinirFont then uses it
 * to build a concrete AWT font for a Graphics2D context. That font is squeezed horizontally when
 * its average character width is larger than the record's pitch, and baseline, descent and
 * text/background colours are derived from a palette and option bits. Val_I, Val_S and Val_D read
 * fields by a numeric selector and return 0 or null for unknown selectors. DefinirFont does
 * nothing until PasaInfFont has set Definido.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

	class FontSisinf {
	
		boolean Definido = false;
		private int NumIde;
		private boolean Fijo;
		private int Puntos;
		private int Espaciado;
		private int Atributo;
		private int Ncl;
		private int Ncf;
		private String NomF;
		double PuntosY, PuntosX, Base, Desc;
		Font InfF;			// De esto depende todo --- permitir llamada
		Color ColorLetra;
		Color ColorFondo;

		public FontSisinf () {
		}
		
		public int Val_I (int n) {
			switch (n) {
				case 1: return NumIde;
				case 2: return Puntos;
				case 3: return Espaciado;
				case 4: return Atributo;
				case 5: return Ncl;
				case 6: return Ncf;
			}
			return 0;
		}

		public String Val_S () {
			switch (NumIde) {
				case 0: return NomF;
				case 1: return new String ("Courier New");
				case 2: return new String ("Lucida Calligraphy");
				case 3: return new String ("Times New Roman");
				case 4: return new String ("Arial");
				case 5: return new String ("Lucida Handwriting");
			}
			return null;
		}
		
		public double Val_D (int n) {
			switch (n) {
				case 8: return PuntosY;
				case 9: return PuntosX;
				case 10: return Base;
				case 11: return Desc;
				// Selector 90 returns the absolute spacing value divided by 100.
				case 90: return (Espaciado<0 ? (-Espaciado)/100.0 : Espaciado/100.0 ); /* No confundir. */
			}
			return 0;
		}
	
		void PasaInfFont (byte[] Inf, int Pos) {
			Definido = true;
			NumIde = Inf[Pos+1];
			// Font identifiers outside 0..5 fall back to 1.
			if ((NumIde<0 | (NumIde>5))) NumIde = 1;
			// Two bytes give hundreds and units in tenths of a point; for example, 1 and 20 give
			// 120/10 = 12.0 points.
			PuntosY = (Inf[Pos+2]*100+Inf[Pos+3])/10.0;
			Puntos = (int) PuntosY;
			Fijo = true;
			if (Inf[Pos+4]==1) Fijo = false;
			Espaciado = Inf[Pos+5]*100+Inf[Pos+6];
			// Points per character: a spacing of 1000 gives 7.2. Because this is double division,
			// a spacing of 0 gives Infinity instead of an exception.
			PuntosX = 7200.0/Espaciado;
			Atributo = Inf[Pos+7];
			Ncl = Inf[Pos+8];
			Ncf = Inf[Pos+9];
			// The name has its length byte at Pos+10 and its bytes from Pos+11, decoded with the
			// platform default charset.
			NomF = new String (Inf, Pos+11, Inf[Pos+10]);
			// Clears derived values so nothing from an earlier font survives until DefinirFont
			// runs again.
			InfF = null;
			ColorLetra = null;
			ColorFondo = null;
			Base = 0;
			Desc = 0;
		}

		void DefinirFont (Graphics2D g, Color [] TColor, int Opciones) {
			if (!Definido) return;
			int est = 0;
			if ((Atributo&5)!=0) est = 0; // Eliminar Italic-Backslant
			if ((Atributo&1)!=0) est = Font.BOLD; // Activar bold
			if ((Atributo&4)!=0) est += Font.ITALIC; // Activar italic
			Font F1;
			if (NumIde==0)
				F1 = new Font (NomF,est,Puntos);
			else
				F1 = new Font (ParmSis.SacarFontImp(NumIde),est,Puntos);
			// The Font constructor takes only an integer size, so the fractional PuntosY is
			// applied with deriveFont.
			Font F2 = F1.deriveFont ((float) PuntosY);	// Establecido por el archivo
	// Analizar promedio de tamanio de letra para determinaar espaciado
	// Como todas las letras del teclado ASCII son impresos, se incluyen tantos caracteres como posibles
			String Letras = new String ("QWERTYUIOPASDFGHJKLZXCVBNM1234567890qwertyuiopasdfghjklzxcvbnm");
			FontRenderContext frc = g.getFontRenderContext();
			TextLayout TL = new TextLayout (Letras,F2,frc);		// Sinfasis para poder evaluar tamanios
			// Average advance over these 62 characters, in points.
			double PuntosProm = TL.getAdvance()/Letras.length();
			Font F3;
			// A font that fits the pitch is used unchanged; otherwise it is scaled in x only. For
			// example, a pitch of 7.2 and an average of 8.0 give a scale of 0.9.
			if (PuntosProm<=PuntosX)
				F3 = F2;
			else {
				AffineTransform Tx = new AffineTransform();
				Tx.setToScale (PuntosX/PuntosProm,1.0);
				F3 = F2.deriveFont(Tx);
			}
			InfF = F3;
			LineMetrics LM = InfF.getLineMetrics(Letras,frc);
			Desc = LM.getDescent();
			// The baseline sits the descent above the bottom of a cell PuntosY high.
			Base = PuntosY - Desc;
			// Opciones
			if ((Opciones&0xE)==0) {
				ColorLetra = TColor[Ncl];
				if (Ncf!=15)	ColorFondo = TColor[Ncf];
			}
			// The bit tests run in order, so a later set bit overrides the colours chosen by an
			// earlier one.
			if ((Opciones&2)!=0) 	//1 Negro
				ColorLetra = TColor[0];	
			if ((Opciones&4)!=0) 	//2 Escala de grises
			{
				// The grey level is the plain average of red, green and blue.
				int v = (TColor[Ncl].getBlue()+TColor[Ncl].getRed()+TColor[Ncl].getGreen())/3;
				ColorLetra = new Color (v,v,v);
				v = (TColor[Ncf].getBlue()+TColor[Ncf].getRed()+TColor[Ncf].getGreen())/3;
				if (Ncf!=15) ColorFondo = new Color (v,v,v);
			}
			if ((Opciones&8)!=0) 	//3 Blanco y Negro
			{
				// Weighted luminance above 128 picks palette entry 15, and anything else picks
				// entry 0.
				int v = (int) (TColor[Ncl].getBlue()*0.11 + TColor[Ncl].getRed()*0.30 + TColor[Ncl].getGreen()*0.59);
				ColorLetra = TColor[v>128 ? 15 : 0];
				v = (TColor[Ncf].getBlue()+TColor[Ncf].getRed()+TColor[Ncf].getGreen())/3;
				if (Ncf!=15) ColorFondo = new Color (v,v,v);
			}
		}
	}
