/*
 * Replacement of the Sim maker's plug-in client library, which no registry serves: written from
 * the calls in connection alone. It talks to the Sim (or its stand-in stubs/Sim.java) in lines of
 * text with fields split by ';'. A request is one line; the Sim repeats it, sends the matching
 * records one a line, and ends the answer with an empty line.
 */
package js.java.stspluginlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public abstract class PluginClient
{
    /** The Sim's port on the host handed to connect. */
    public static final int PORT = 3691;

    public static class ZugDetails
    {
        public int zid;
        public String name;
        /** Minutes. */
        public int verspaetung;
        public String gleis;
        public String plangleis;
        public String von;
        public String nach;
        public boolean sichtbar;
    }

    public static class ZugFlags
    {
        private final String flags;

        ZugFlags(String flags)
        {
            this.flags=flags;
        }

        public boolean hasFlag(char flag)
        {
            return flags.indexOf(flag)>=0;
        }

        /** The number written right after the flag, as 12 in "F12"; 0 when there is none. */
        public int dataOfFlag(char flag)
        {
            int start=flags.indexOf(flag)+1;
            int end=start;
            while(end<flags.length() && Character.isDigit(flags.charAt(end)))
                end++;
            return end>start ? Integer.parseInt(flags.substring(start, end)) : 0;
        }
    }

    public static class ZugFahrplanZeile
    {
        public String gleis;
        /** The planned platform. */
        public String plan;
        /** Milliseconds after midnight. */
        public long an;
        public long ab;
        public ZugFlags flags;

        public String getFormattedAn()
        {
            return format(an);
        }

        public String getFormattedAb()
        {
            return format(ab);
        }

        private static String format(long time)
        {
            return String.format("%02d:%02d", time/3600000, time/60000%60);
        }
    }

    private final String[] registration;
    private PrintWriter out;

    public PluginClient(String name, String author, String version, String description)
    {
        registration=new String[] {"register", name, author, version, description};
    }

    /**
     * Connects to the Sim on host, registers, and reads its answers on a thread of their own, which
     * calls closed() when the Sim ends the connection.
     */
    public void connect(String host) throws IOException
    {
        Socket socket=new Socket(host, PORT);
        BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        send(registration);
        new Thread(new Runnable() {
            public void run()
            {
                read(in);
            }
        }, "PluginClient").start();
        connected();
    }

    private void send(String... fields)
    {
        out.println(String.join(";", fields));
    }

    public void request_setdebug(boolean debug)
    {
        send("setdebug", String.valueOf(debug));
    }

    public void request_anlageninfo()
    {
        send("anlageninfo");
    }

    public void request_bahnsteigliste()
    {
        send("bahnsteigliste");
    }

    public void request_zugliste()
    {
        send("zugliste");
    }

    public void request_zugdetails(int zid)
    {
        send("zugdetails", String.valueOf(zid));
    }

    public void request_zugfahrplan(int zid)
    {
        send("zugfahrplan", String.valueOf(zid));
    }

    private void read(BufferedReader in)
    {
        try
        {
            for(String request=in.readLine(); request!=null; request=in.readLine())
            {
                List<String[]> records=new ArrayList<>();
                for(String line=in.readLine(); line!=null && !line.isEmpty(); line=in.readLine())
                    records.add(line.split(";", -1));
                answer(request.split(";"), records);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        closed();
    }

    private void answer(String[] request, List<String[]> records)
    {
        switch(request[0])
        {
            case "anlageninfo":
                // anlage;aid;name;build
                for(String[] r:records)
                    response_anlageninfo(Integer.parseInt(r[1]), r[2], r[3]);
                break;
            case "bahnsteigliste":
                // bahnsteig;name;neighbour;neighbour...
                HashMap<String,HashSet<String>> bl=new HashMap<>();
                for(String[] r:records)
                    bl.put(r[1], new HashSet<>(Arrays.asList(r).subList(2, r.length)));
                response_bahnsteigliste(bl);
                break;
            case "zugliste":
                HashMap<Integer,String> zl=new HashMap<>();
                for(String[] r:records)
                    zl.put(Integer.parseInt(r[1]), r[2]);
                response_zugliste(zl);
                break;
            case "zugdetails":
                // zug;zid;name;verspaetung;gleis;plangleis;von;nach;sichtbar
                for(String[] r:records)
                {
                    ZugDetails d=new ZugDetails();
                    d.zid=Integer.parseInt(r[1]);
                    d.name=r[2];
                    d.verspaetung=Integer.parseInt(r[3]);
                    d.gleis=r[4];
                    d.plangleis=r[5];
                    d.von=r[6];
                    d.nach=r[7];
                    d.sichtbar=Boolean.parseBoolean(r[8]);
                    response_zugdetails(d.zid, d);
                }
                break;
            case "zugfahrplan":
                // halt;zid;gleis;plan;an;ab;flags
                LinkedList<ZugFahrplanZeile> plan=new LinkedList<>();
                for(String[] r:records)
                {
                    ZugFahrplanZeile z=new ZugFahrplanZeile();
                    z.gleis=r[2];
                    z.plan=r[3];
                    z.an=LocalTime.parse(r[4]).toSecondOfDay()*1000L;
                    z.ab=LocalTime.parse(r[5]).toSecondOfDay()*1000L;
                    z.flags=new ZugFlags(r[6]);
                    plan.add(z);
                }
                response_zugfahrplan(Integer.parseInt(request[1]), plan);
                break;
        }
    }

    protected abstract void connected();

    protected abstract void closed();

    protected abstract void response_anlageninfo(int aid, String name, String build);

    protected abstract void response_bahnsteigliste(HashMap<String,HashSet<String>> bl);

    protected abstract void response_zugliste(HashMap<Integer,String> zl);

    protected abstract void response_zugdetails(int zid, ZugDetails details);

    protected abstract void response_zugfahrplan(int zid, LinkedList<ZugFahrplanZeile> plan);
}
