/*
 * Shows a dialog for choosing which pages to keep. Four radio buttons set a mode in tpa, and
 * sixteen text fields hold up to eight first/last page pairs. Interior lays out the controls and,
 * in mode 4, fills the fields from pags. On close, DlgEventos rewrites the caller's pags array in
 * place for the chosen mode, then calls ListaFin on the Desplegar.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class Lista extends JDialog {
   private Interior in;
   private int w, h;
   private Desplegar dsp;
   private String Strs[];
   /**
    * One flag per page, index 0 being page 1; the caller's array is written directly, so the
    * caller sees the result after ListaFin.
    */
   private boolean pags[];
   private JRadioButton rb[];
   private ButtonGroup group;
   private JTextField tx[];
   private JLabel lb[];
   
   /**
    * tpa 1 marks every page, 2 only page np (1-based), 3 none and 4 the typed ranges; radio clicks
    * keep it current.
    */
   private int tpa, np;
    
   Lista(Desplegar ds,int tpa, boolean[]pags, int np, String[]Strs, int[]mne) {
      this.Strs=Strs; this.pags=pags; this.tpa=tpa; this.np=np;
      // Strs entries 29 to 35 and mne entries 29 to 32 are read below, so both arrays must reach
      // at least those indexes.
      super.setTitle(Strs[33]);
      rb = new JRadioButton[4];
      tx = new JTextField[16];
      lb = new JLabel[4];
      for(int i=0; i<4; i++) {
         rb[i] = new JRadioButton(Strs[29+i]);
         rb[i].setMnemonic(mne[29+i]);
         rb[i].setBackground(Color.lightGray);
      }
      for(int i=0; i<2; i++) lb[i] = new JLabel(Strs[34+i],SwingConstants.CENTER);
      // The second column of fields reuses texts 34 and 35 as its headers.
      for(int i=2; i<4; i++) lb[i] = new JLabel(Strs[34+i-2],SwingConstants.CENTER);      
      for(int i=0; i<16; i++) tx[i] = new JTextField(5);
      dsp = ds;
      // Interior reads w while building its layout, so w and h must be set before it is created.
      w=400; h=150;
      setBounds(20,40,w,h);
      setFocusable(true);
      addWindowListener(new DlgEventos(this));

      in = new Interior(this);
      in.setBounds(0,0,w,h);
      getContentPane().add(in);
   }

   static class DlgEventos extends WindowAdapter { 
      final Lista owner;

      DlgEventos(Lista lista) { owner=lista; }
   
      public void windowClosing(WindowEvent e) {
         switch (owner.tpa) {
         case 1:
            for (int i = 0; i < owner.pags.length; i++) owner.pags[i] = true;
            break;
         case 2:
            for (int i = 0; i < owner.pags.length; i++) owner.pags[i] = false;
            // np is 1-based, so page np sits at index np-1 and must lie inside pags.
            owner.pags[owner.np-1] = true;
            break;
         case 3:
            for (int i = 0; i < owner.pags.length; i++) owner.pags[i] = false;
            break;
         case 4:
            int mi, ma;
            for (int i = 0; i < owner.pags.length; i++) owner.pags[i] = false;
            // Field 2j is the first page and 2j+1 the last. Pairs with a blank side, non-numeric
            // text or out-of-range or reversed bounds are skipped. For example, 3 and 5 become
            // indexes 2 to 4 and set those three flags.
            for (int j = 0; j < 8; j++) {
               String min = owner.tx[j*2].getText().trim();
               String max = owner.tx[1+j*2].getText().trim();
               if (min.compareTo("") != 0 && max.compareTo("") != 0) {
                  try {
                     mi = Integer.parseInt(min);
                     ma = Integer.parseInt(max);
                  } catch (NumberFormatException nfe) {
                     continue;
                  }
                  mi--;
                  ma--;
                  if (mi >= 0 && mi < owner.pags.length && ma >= mi && ma < owner.pags.length) {
                     for (int i = mi; i <= ma; i++) {
                        owner.pags[i] = true;
                     }
                  }
               }
            }
            break;
         }
         // Runs for every mode; a tpa outside 1 to 4 leaves pags unchanged.
         owner.dsp.ListaFin(owner.tpa);
      }
   }
   
   static class Interior extends JComponent implements ActionListener {
      final Lista owner;
      Interior(Lista lista) {
         owner = lista;

         int x=20, y=20;
         // Radio column width: with w=400 this is (400-20)/4 = 95.
         int ww=(lista.w-20)/4;
         int hh=20;
      
         lista.group = new ButtonGroup();
         for(int i = 0; i < 4; i++) {
            add(lista.rb[i]);
            lista.rb[i].setBounds(x,y,ww,hh);
            lista.rb[i].addActionListener(this);
            lista.group.add(lista.rb[i]);
            y += hh + 4;
         }
         x += ww + 25;
         ww = 50;
         y = 35;
         hh = 18;
         int xx = x;
         add(lista.lb[0]);
         lista.lb[0].setBounds(xx,y-22, 50, 20); xx+=54;
         add(lista.lb[1]);
         lista.lb[1].setBounds(xx,y-22, 50, 20); xx+=72;
         add(lista.lb[2]);
         lista.lb[2].setBounds(xx,y-22, 50, 20); xx+=54;
         add(lista.lb[3]);
         lista.lb[3].setBounds(xx,y-22, 50, 20);

         for(int i = 0; i < 4; i++) {
            add(lista.tx[i*2]);
            lista.tx[i*2].setBounds(x,y,ww,hh);
            add(lista.tx[i*2+1]);
            lista.tx[i*2+1].setBounds(x+ww+4,y,ww,hh);
            y += hh + 2;
         }

         x += ww*2 + 22;
         y = 35;
         for(int i = 4; i < 8; i++) {
            add(lista.tx[i*2]);
            lista.tx[i*2].setBounds(x,y,ww,hh);
            add(lista.tx[i*2+1]);
            lista.tx[i*2+1].setBounds(x+ww+4,y,ww,hh);
            y += hh + 2;
         }
         // Selects the radio matching the incoming mode; only mode 4 enables the range fields.
         switch (lista.tpa) {
         case 1:
            lista.rb[0].setSelected(true);
            Control(false);
            break;
         case 2:
            lista.rb[1].setSelected(true);
            Control(false);
            break;
         case 3:
            lista.rb[2].setSelected(true);
            Control(false);
            break;
         case 4:
            lista.rb[3].setSelected(true);
            Control(true);
            break;
         default: break;
         }
      }
    
      public void paintComponent(Graphics g) {
         Rectangle r=getBounds();
         int w=r.width-1;
         int h=r.height-1;
         g.setColor(Color.lightGray);
         g.fillRect(0,0,w,h);
         g.setColor(Color.white);
         // Draws each frame twice, white then gray one pixel over, giving a raised-edge look
         // around the radio column and the field area.
         g.drawRect(15,10,10+(w-20)/4,110);
         g.setColor(Color.gray);
         g.drawRect(16,9,10+(w-20)/4,110);
         g.setColor(Color.white);
         g.drawRect(40+(w-20)/4,10,242,110);
         g.setColor(Color.gray);
         g.drawRect(41+(w-20)/4,9,242,110);
      }

      // Enables the range fields and, when enabled, fills them with the selected page ranges
      private void Control(boolean activar) {
         for (int i=0; i<16; i++) owner.tx[i].setEnabled(activar);
         if (activar) {
            for (int i=0; i<16; i++) owner.tx[i].setText("");
            // v holds the first page of the open run, or -1 when none is open. A true flag opens a
            // run and writes its start; a false flag closes it with the previous page number i and
            // moves to the next pair. For pags F,T,T,F,T this gives 2–3 and then 5.
            int v=-1, i=0, j=0;
            do {
               if (v==-1 && owner.pags[i]) {
                  v = i+1;
                  owner.tx[j*2].setText(Integer.toString(v));
               } else if (v!=-1 && !owner.pags[i]) {
                  owner.tx[1+j*2].setText(Integer.toString(i));
                  j++;
                  v=-1;
               }
               i++;
            } while (j<8 && i < owner.pags.length);
            // A run still open at the end closes at i, the last page scanned, so the example's
            // final range becomes 5–5.
            if (v!=-1) {
               owner.tx[1+j*2].setText(Integer.toString(i));
            }
         }
      }
    
      /**
       * Only tpa changes here; pags is rewritten when the window closes.
       */
      public void actionPerformed(ActionEvent ae) {
         if (ae.getSource()==owner.rb[0]) {owner.tpa=1; Control(false);}
         if (ae.getSource()==owner.rb[1]) {owner.tpa=2; Control(false);}
         if (ae.getSource()==owner.rb[2]) {owner.tpa=3; Control(false);}
         if (ae.getSource()==owner.rb[3]) {owner.tpa=4; Control(true);}
      }
   }
}
