/*
 * Paints the wall onto an image and counts its lines of text, checking the heading plus two lines
 * per departure, that unticking a platform drops its departures, and that the scale enlarges the
 * heading.
 */
package js.java.plugins.monitorWand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.Test;

public class wandTest extends simFixture
{
    /**
     * Paints the wall at the window's least size and returns the height of each line of text on it,
     * from the top.
     */
    private List<Integer> lines(int scale)
    {
        wand w=new wand(c);
        w.setScale(scale);
        w.setSize(400, 300);
        BufferedImage image=new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        w.paint(image.getGraphics());
        List<Integer> lines=new ArrayList<>();
        int height=0;
        for(int y=0; y<300; y++)
        {
            boolean ink=false;
            for(int x=0; x<400; x++)
                ink|=image.getRGB(x, y)!=image.getRGB(0, 0);
            // A run of inked rows still open at the bottom edge is never added, so text cut off
            // there is not counted.
            if(ink)
                height++;
            else if(height>0)
            {
                lines.add(height);
                height=0;
            }
        }
        return lines;
    }

    @Test
    public void wallShowsHeadingAndEachDepartureWithItsInfoText()
    {
        // At scale 0 the last baseline is 24+4*24+4*18=192, well inside 300.
        assertEquals(1+4*2, lines(0).size());
    }

    @Test
    public void untickingAPlatformRemovesItsDepartures() throws Exception
    {
        await(() -> menu.getItemCount()==3);
        // The third box is Gl 3; its two departures, RB 12 and RB 22, leave 1+2*2 lines, checked
        // without waiting for a poll.
        JMenuItem gleis3=menu.getItem(2);
        gleis3.doClick();
        assertEquals(1+2*2, lines(0).size());
        gleis3.doClick();
        assertEquals(1+4*2, lines(0).size());
    }

    @Test
    public void sliderScalesTheText()
    {
        // The heading font grows from 18 to 93 points; only it is compared, as lower lines fall
        // off the image at scale 50.
        assertTrue(lines(50).get(0)>2*lines(0).get(0));
    }
}
