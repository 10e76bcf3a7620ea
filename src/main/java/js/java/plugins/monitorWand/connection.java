/*
 * Keeps a local copy of the simulator's platforms and trains and turns it into a sorted list of
 * departures. After connecting, connected() asks for facility info and the platform list, and
 * starts a timer that asks for the train list. Each train-list answer asks for the details of
 * every listed train, and each details answer asks for that train's timetable, so a train entry
 * fills in over three round trips: null placeholder, then details, then plan. Platform names
 * become check-box items in the given menu, and getAbfahrten combines zuglist with those check
 * boxes. Access to bahnsteige is wrapped in synchronized blocks; zuglist is not.
 */
package js.java.plugins.monitorWand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import js.java.stspluginlib.PluginClient;

public class connection extends PluginClient
{
    /**
     * Mutable snapshot of one train: identity fields are copied once from ZugDetails, delay,
     * visibility and tracks are refreshed by update, and the timetable is attached later by
     * response_zugfahrplan.
     */
    private static class ZugDetailFahrplan
    {
        public final int zid;
        public final String name;
        public int verspaetung;
        public String gleis;
        public String plangleis;
        public final String von;
        public final String nach;
        public boolean sichtbar;
        /**
         * Stays null until the timetable answer arrives; the getters below give the same fallback
         * for a null plan and an empty one.
         */
        public LinkedList<ZugFahrplanZeile> plan = null;
        
        public ZugDetailFahrplan(ZugDetails reference)
        {
            zid=reference.zid;
            name=reference.name;
            verspaetung=reference.verspaetung;
            gleis=reference.gleis;
            plangleis=reference.plangleis;
            von=reference.von;
            nach=reference.nach;
            sichtbar=reference.sichtbar;
        }
        
        /**
         * Reads the first timetable row and returns "" when the plan is null or empty, by catching
         * the resulting exceptions.
         */
        public String getFormattedAn()
        {
            try
            {
                return plan.getFirst().getFormattedAn();
            }
            catch(NullPointerException e)
            {
                return "";
            }
            catch(NoSuchElementException e)
            {
                return "";
            }
        }
        
        public String getFormattedAb()
        {
            try
            {
                return plan.getFirst().getFormattedAb();
            }
            catch(NullPointerException e)
            {
                return "";
            }
            catch(NoSuchElementException e)
            {
                return "";
            }
        }

        /**
         * Same fallback scheme as the two getters above, giving 0 instead of "".
         */
        public long getAb()
        {
            try
            {
                return plan.getFirst().ab;
            }
            catch(NullPointerException e)
            {
                return 0L;
            }
            catch(NoSuchElementException e)
            {
                return 0L;
            }
        }

        /**
         * Update the details
         * @param other new details
         * @return  true if plangleis has changed
         */
        public boolean update(ZugDetails other)
        {
            // Compares before overwriting; either plangleis may be null.
            boolean ret=!Objects.equals(plangleis, other.plangleis);
            
            verspaetung=other.verspaetung;
            sichtbar=other.sichtbar;
            gleis=other.gleis;
            plangleis=other.plangleis;
            
            return ret;
        }
    }
    
    private final JMenu menu;
    private final TreeMap<String,JCheckBoxMenuItem> bahnsteige=new TreeMap<>();
    private String name="";
    private ActionListener menuListener=new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            repaint();
        }};
        
    private ActionListener refreshListener=new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            request_zugliste();
        }};
        
    /**
     * Fires every 30000 ms and repeats; connected() sets the first firing to 1000 ms after start,
     * and the listener runs on the Swing event thread.
     */
    private Timer refreshTimer=new Timer(30000, refreshListener);
    
    /**
     * Keyed by train id; a null value means the id is known from the train list but its details
     * have not arrived yet.
     */
    private HashMap<Integer,ZugDetailFahrplan> zuglist=new HashMap<>();
    
    connection(JMenu m)
    {
        super("MonitorWand", "JS", "0.9", "Demo-Abfahrtwand");
        menu=m;
    }
    
    protected void connected()
    {
        request_setdebug(true);
        request_anlageninfo();
        request_bahnsteigliste();
        refreshTimer.setInitialDelay(1000);
        refreshTimer.start();
    }
    
    protected void repaint()
    {
    }
    
    protected void closed()
    {
        // Exit status 100 matches the one main uses when the connection cannot be made.
        System.exit(100);
    }
    
    protected void response_anlageninfo(int aid, String name, String build)
    {
        this.name=name;
        repaint();
    }
    
    protected void response_bahnsteigliste(HashMap<String,HashSet<String>> bl)
    {
        // Only the keys are filled here, with null values; the check boxes are created later on
        // the event thread and written back through setValue, so until then getAbfahrten finds
        // null and treats the platform as unselected.
        synchronized(bahnsteige)
        {
            bahnsteige.clear();
            
            for(String s:bl.keySet())
            {
                bahnsteige.put(s, null);
            }
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // The whole menu is rebuilt and every platform starts selected; toggling an item
                // triggers repaint through menuListener.
                menu.removeAll();
                synchronized(bahnsteige)
                {
                    for(Map.Entry<String,JCheckBoxMenuItem> s:bahnsteige.entrySet())
                    {
                        JCheckBoxMenuItem m = new JCheckBoxMenuItem(s.getKey());
                        m.setSelected(true);
                        m.addActionListener(menuListener);
                        menu.add(m);
                        s.setValue(m);
                    }
                }
                repaint();
            }
        });
    }
    
    protected void response_zugliste(HashMap<Integer,String> zl)
    {
        // Details are requested for every listed id, new or already known, so each timer refresh
        // updates all trains.
        for(Integer zid: zl.keySet())
        {
            if(!zuglist.containsKey(zid))
            {
                zuglist.put(zid, null);
            }
            
            request_zugdetails(zid);
        }
        
        // Drops trains missing from the latest list; removing through the iterator avoids a
        // ConcurrentModificationException.
        Iterator<Integer>it = zuglist.keySet().iterator();
        while(it.hasNext())
        {
            int zid = it.next();
            if(!zl.containsKey(zid))
                it.remove();
        }
    }
    
    protected void response_zugdetails(int zid, ZugDetails details)
    {
        // Null either for a placeholder or for an id that is no longer in the map; in both cases
        // the train is created and stored again.
        ZugDetailFahrplan zd = zuglist.get(zid);
        if(zd==null)
        {
            zd=new ZugDetailFahrplan(details);
            zuglist.put(zid, zd);
            request_zugfahrplan(zid);
        }
        else
        {
            // The plangleis-changed result of update is not used; the timetable is requested again
            // on every refresh anyway.
            zd.update(details);
            request_zugfahrplan(zid);
        }
        repaint();
    }
    
    protected void response_zugfahrplan(int zid, LinkedList<ZugFahrplanZeile> plan)
    {
        System.out.println("Fahrplan für "+zid);
        ZugDetailFahrplan zd = zuglist.get(zid);
        // A timetable for a train without a details entry is only logged and then dropped.
        if(zd!=null)
        {
            zd.plan=plan;
        }
        else
        {
            System.out.println("Fehler: Für "+zid+" fehlen die Details!");
        }
    }
    
    public String getName()
    {
        return name;
    }
        
   /**
    * One display row, for one train at one timetable stop; infotext collects the notices, each
    * followed by SPACER.
    */
   public class Abfahrten implements Comparable
   {
       private static final String SPACER="     ";
       public final String name;
       public final String gleis;
       public final String ab;
       public final String nach;
       public final String infotext;
       private final long abLong;
       
       Abfahrten(ZugDetailFahrplan z, ZugFahrplanZeile f)
       {
           String t="";
           
           // Delays above 5 minutes are rounded down to a multiple of 5, for example 13 gives "ca.
           // 10 Min später"; a delay of 5 adds nothing.
           if(z.verspaetung>5) t+="ca. "+((z.verspaetung/5)*5)+" Min später"+SPACER;
           name=z.name;
           gleis=cleverGleis(f.gleis);
           // A track change is taken first from the row's planned track against its actual one;
           // failing that, from the train's plangleis against gleis, and only when the row's
           // planned track is that plangleis.
           if(!f.plan.equals(f.gleis))
           {
                t+="Gleisänderung von Gleis "+cleverGleis(f.plan)+SPACER;
           }
           else
               if(z.gleis!=null && z.plangleis!=null && f.plan.equals(z.plangleis) && !z.plangleis.equals(z.gleis))
               {
                    t+="Gleisänderung von Gleis "+cleverGleis(z.plangleis)+SPACER;
               }
           abLong=f.ab;
           ab=f.getFormattedAb();
           nach=z.nach;
           if(f.flags.hasFlag('R')) t+="Zug ändert Fahrtrichtung"+SPACER;
           if(f.flags.hasFlag('F'))
           {
               // The value of the F flag is a train id, used here as the train formed by the rear
               // part; its name and destination are shown only when its details are known and nach
               // is not empty.
               int fzid=f.flags.dataOfFlag('F');
               ZugDetailFahrplan fz=zuglist.get(fzid);
               if(fz!=null && !fz.nach.isEmpty())
                t+="Zug wird geteilt, vorderer Zugteil nach "+nach+", hinterer Zugteil als "+fz.name+" nach "+fz.nach+SPACER;
               else
                   t+="Zug wird geteilt"+SPACER;
           }
           infotext=t;
       }
       
       /**
        * Removes leading non-digit characters, so "Gl 3a" becomes "3a" and "Nord" becomes "".
        */
       private String cleverGleis(String g)
       {
           StringBuilder ret=new StringBuilder(g);
           
           while(ret.length()>0 && !Character.isDigit(ret.charAt(0)))
               ret.deleteCharAt(0);
           
           return ret.toString();
       }
       
       /**
        * Orders by departure time, then by name, then by track, ignoring case. TreeSet treats a
        * result of 0 as a duplicate, so rows that match on all three keys collapse into one.
        */
       public int compareTo(Object o)
       {
            Abfahrten oo=(Abfahrten)o;
            int r=(int)(abLong-oo.abLong);
            if(r==0) r=name.compareToIgnoreCase(oo.name);
            if(r==0) r=gleis.compareToIgnoreCase(oo.gleis);
            return r;
       }
    }
        
    
    public TreeSet<Abfahrten> getAbfahrten()
    {
        TreeSet<Abfahrten> ret = new TreeSet<>();
        
        // Skips placeholders and trains whose track is still unknown.
        for(ZugDetailFahrplan z:zuglist.values())
        {
            // entries stay null until their details have arrived
            if(z!=null && z.gleis!=null)
            {
                try
                {
                    System.out.println("Zug: "+z.name+ " von "+z.von+" ab "+z.getFormattedAb());
                
                    // A null plan throws here, and the catch below logs the train as incomplete.
                    for(ZugFahrplanZeile g:z.plan)
                    {
                        // Rows flagged E, K or D are never shown.
                        if(!g.flags.hasFlag('E') && !g.flags.hasFlag('K') && !g.flags.hasFlag('D'))
                        {
                            // A row is shown if either its actual or its planned track is a
                            // selected platform; unknown platforms, or ones whose item is not
                            // built yet, count as unselected.
                            JCheckBoxMenuItem cb=bahnsteige.get(g.gleis);
                            boolean add=cb!=null && cb.isSelected();
                            cb=bahnsteige.get(g.plan);
                            add|=cb!=null && cb.isSelected();

                            if(add)
                            {
                                System.out.println("zeigen");
                                ret.add(new Abfahrten(z,g));
                            }
                        }
                        else
                        {
                            System.out.println("Flag");
                        }
                    }
                }
                catch(NullPointerException ex)
                {
                    System.out.println("Unvollständig: "+z.name+"("+z.zid+")");
                }
            }
        }
        
        return ret;
    }
}
