package js.java.plugins.monitorWand;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The wall: the station name, then one row per departure of the ticked platforms, earliest first,
 * each with its info text on a line of its own below.
 */
public class wand extends JPanel
{
    private final connection c;
    private int scale=0;

    public wand(connection c)
    {
        this.c=c;
        setBackground(new Color(0, 40, 120));
        // Nothing else redraws the wall when timetables arrive or platforms are (un)ticked.
        new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                repaint();
            }
        }).start();
    }

    /**
     * @param scale the slider's value, 0 to 50; the text grows with it, 0 being the base size
     */
    public void setScale(int scale)
    {
        this.scale=scale;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int size=12+scale;
        int y=size*2;
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size*3/2));
        g.drawString(c.getName(), size, y);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        for(connection.Abfahrten a:c.getAbfahrten())
        {
            y+=size*2;
            g.setColor(Color.WHITE);
            g.drawString(a.ab, size, y);
            g.drawString(a.name, size*5, y);
            g.drawString(a.nach, size*11, y);
            g.drawString(a.gleis, size*19, y);
            if(!a.infotext.isEmpty())
            {
                y+=size*3/2;
                g.setColor(Color.YELLOW);
                g.drawString(a.infotext, size*5, y);
            }
        }
    }
}
