/*
 * File-chooser filter that accepts directories and files whose lowercased extension equals ext.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

	class Filtro extends FileFilter {
		
		String ext;

		public Filtro (String ext) {
			this.ext = ext;
		}
		
		public boolean accept (File f) {
			if (f.isDirectory()) 
				return true;
			String Nom = f.getName();
			int i = Nom.lastIndexOf ('.');
			// A name that starts with its only dot, or ends with a dot, is rejected.
			if (i>0 && i<(Nom.length()-1) &&
			  		ext.compareTo(Nom.substring(i+1).toLowerCase())==0)
  				return true;	
			return false;
		}
		
		public String getDescription () {
			return "Solo archivos con *."+ext;
		}
	}
