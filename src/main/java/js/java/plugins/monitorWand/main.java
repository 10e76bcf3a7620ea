/*
 * Swing window that hosts the departure board. The constructor builds a menu bar holding the
 * platform menu, a scale slider and a refresh note. It then connects a connection to the simulator
 * on localhost and finally adds a wand panel fed by that connection. initComponents must run first
 * because the connection receives bstMenu, and the slider listener relies on w, which is assigned
 * last.
 */
package js.java.plugins.monitorWand;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class main extends javax.swing.JFrame
{
    private wand w;
    private connection c;
    private JSlider sl;


    /** Creates new form main */
    public main()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        initComponents();
        
        JPanel p=new JPanel();
        p.setLayout(new BorderLayout());
        JLabel l=new JLabel("Aktualisierung nur alle 30 Sekunden!");
        l.setHorizontalTextPosition(SwingConstants.RIGHT);
        p.add(l,BorderLayout.EAST);
        // Range 0 to 50, starting at 0; each change passes the slider value to the wand's
        // setScale.
        sl = new JSlider(JSlider.HORIZONTAL,0,50,0);
        sl.setFocusable(false);
        sl.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                w.setScale(sl.getValue());
            }
        });
        p.add(sl,BorderLayout.CENTER);
        // The panel is added after bstMenu, so it sits to the right of the platform menu.
        menuBar.add(p);
        
        // The connection fills bstMenu with one check box per platform once the platform list
        // arrives.
        c = new connection(bstMenu);

        try
        {
            // If the connection fails, a dialog is shown and the program exits with status 100,
            // the same status connection.closed uses.
            c.connect("localhost");
        }
        catch(IOException ex)
        {
            System.out.println("Verbindungsfehler");
            JOptionPane.showMessageDialog(this, "Keine Verbindung zur Sim möglich.", "Verbindungsfehler", JOptionPane.ERROR_MESSAGE );
            System.exit(100);
        }
        
        w = new wand(c);
        add(w, BorderLayout.CENTER);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        menuBar = new javax.swing.JMenuBar();
        bstMenu = new javax.swing.JMenu();

        // Closing the window ends the whole program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setLocationByPlatform(true);
        setMinimumSize(new java.awt.Dimension(400, 300));

        bstMenu.setText("Bahnsteige");
        menuBar.add(bstMenu);

        setJMenuBar(menuBar);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // The frame is created and shown on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable()
        {

            public void run()
            {
                new main().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenu bstMenu;
    private javax.swing.JMenuBar menuBar;
    // End of variables declaration//GEN-END:variables
}
