/*
 * Stand-in of the Sim, the signalling simulator that plug-ins connect to: not the simulator, only
 * what lets MonitorWand run. It listens on PluginClient.PORT on this machine and answers each
 * request from the scenario file named on its command line, read anew for every request.
 * Usage: java -cp target/monitorwand.jar Sim stubs/szenario.txt
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import js.java.stspluginlib.PluginClient;

public class Sim
{
    /** The kind of scenario record that answers each request; other requests get no answer. */
    private static final Map<String,String> RECORDS=Map.of("anlageninfo", "anlage", "bahnsteigliste", "bahnsteig",
            "zugliste", "zug", "zugdetails", "zug", "zugfahrplan", "halt");

    public static void main(String[] args) throws IOException
    {
        Path scenario=Path.of(args[0]);
        ServerSocket server=new ServerSocket(PluginClient.PORT, 50, InetAddress.getLoopbackAddress());
        while(true)
        {
            Socket socket=server.accept();
            new Thread(new Runnable() {
                public void run()
                {
                    serve(socket, scenario);
                }
            }).start();
        }
    }

    private static void serve(Socket socket, Path scenario)
    {
        try(socket;
            BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true))
        {
            for(String line=in.readLine(); line!=null; line=in.readLine())
            {
                System.out.println(line);
                String[] request=line.split(";");
                String kind=RECORDS.get(request[0]);
                if(kind==null)
                    continue;
                out.println(line);
                // A request with an argument (a zid) gets only the records that carry it.
                for(String record:Files.readAllLines(scenario, StandardCharsets.UTF_8))
                {
                    String[] fields=record.split(";");
                    if(fields[0].equals(kind) && (request.length<2 || fields[1].equals(request[1])))
                        out.println(record);
                }
                out.println();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
