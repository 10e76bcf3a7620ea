package js.java.plugins.monitorWand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import js.java.stspluginlib.PluginClient.ZugDetails;

public class connectionTest extends simFixture
{
    /** What the wall shows of each departure. */
    private List<String> rows()
    {
        // Iterating while the reader thread changes the list can throw
        // ConcurrentModificationException, which await catches and retries.
        List<String> rows=new ArrayList<>();
        for(connection.Abfahrten a:c.getAbfahrten())
            rows.add(a.ab+" "+a.name+" "+a.nach+" "+a.gleis+" "+a.infotext.trim());
        return rows;
    }

    @Test
    public void menuHoldsOneTickedBoxPerPlatform() throws Exception
    {
        // The fixture waits only for the four departures, not for the menu, so the boxes may still
        // be arriving.
        await(() -> menu.getItemCount()==3);
        String names="";
        for(int i=0; i<menu.getItemCount(); i++)
        {
            JMenuItem item=menu.getItem(i);
            assertTrue(item.isSelected());
            names+=item.getText()+",";
        }
        // The trailing comma comes from the loop; the order is the menu's.
        assertEquals("Gl 1,Gl 2,Gl 3,", names);
        assertEquals("Musterstadt", c.getName());
    }

    @Test
    public void departuresFollowTheRules()
    {
        // Delays over 5 minutes rounded down to 5; a platform changed at the stop or only at the
        // train; direction change; split with a known and an unknown train; E, K and D hidden;
        // earliest first.
        assertEquals(List.of(
                "08:02 RE 4711 Bedorf 2 ca. 5 Min später     Gleisänderung von Gleis 1",
                "08:10 RB 12 Adorf 3 ca. 10 Min später     Zug ändert Fahrtrichtung",
                "08:15 IC 100 Zielstadt 2 Gleisänderung von Gleis 2     Zug wird geteilt, vorderer Zugteil nach Zielstadt, hinterer Zugteil als IC 1100 nach Ydorf",
                "08:21 RB 22 Cedorf 3 Zug wird geteilt"), rows());
    }

    @Test
    public void nextPollBringsTheEditedScenario() throws Exception
    {
        String text=Files.readString(scenario);
        // The regex needs the ';' after the 2, so zid 20 or 21 would stay; the removed train is
        // the 08:10 row.
        Files.writeString(scenario, text.replace("zug;1;RE 4711;7;", "zug;1;RE 4711;21;").replaceAll("zug;2;.*\n", ""));
        List<String> expected=List.of(
                "08:02 RE 4711 Bedorf 2 ca. 20 Min später     Gleisänderung von Gleis 1",
                "08:15 IC 100 Zielstadt 2 Gleisänderung von Gleis 2     Zug wird geteilt, vorderer Zugteil nach Zielstadt, hinterer Zugteil als IC 1100 nach Ydorf",
                "08:21 RB 22 Cedorf 3 Zug wird geteilt");
        await(() -> rows().equals(expected));
        // await returns quietly on timeout, so this assertion is what fails the test.
        assertEquals(expected, rows());
    }

    @Test
    public void detailsUpdateAfterNoPlannedPlatform() throws Exception
    {
        // A halt record for zid 6 with an empty flags field; its departure time 09:01 is what the
        // row shows.
        Files.writeString(scenario, Files.readString(scenario)+"halt;6;Gl 1;Gl 1;09:00;09:01;\n");
        ZugDetails d=new ZugDetails();
        d.zid=6;
        d.name="RB 6";
        d.gleis="Gl 1";
        d.nach="Edorf";
        // First seen without a planned platform, as the library hands it in; the update follows.
        c.response_zugdetails(6, d);
        d.plangleis="Gl 1";
        d.verspaetung=10;
        // The same object is passed again with the platform and a delay of 10 set; 10 already is a
        // multiple of 5 and shows unchanged.
        c.response_zugdetails(6, d);
        await(() -> rows().contains("09:01 RB 6 Edorf 1 ca. 10 Min später"));
        assertTrue(rows().contains("09:01 RB 6 Edorf 1 ca. 10 Min später"));
    }

    @Test(expected=IOException.class)
    public void connectFailsWithoutSim() throws Exception
    {
        // Nothing listens on the port any more, so opening the socket throws; @After then destroys
        // the dead process again and finds no file to delete.
        stopSim();
        new connection(menu).connect("localhost");
    }

    @Test(timeout=60000)
    public void stoppingTheSimExitsWith100() throws Exception
    {
        // A separate JVM, because main's connection keeps the default closed(), unlike the
        // fixture's; stderr is merged so one stream is read.
        Process client=new ProcessBuilder(JAVA, "-Djava.awt.headless=true", "-cp", CLASSPATH, connectionTest.class.getName())
            .redirectErrorStream(true).start();
        BufferedReader out=new BufferedReader(new InputStreamReader(client.getInputStream()));
        // Reads until the client prints a line starting with "Fahrplan", or its output ends.
        for(String line=out.readLine(); line!=null && !line.startsWith("Fahrplan"); line=out.readLine());
        sim.destroy();
        // waitFor gives false if the client still runs after 10 s.
        assertTrue(client.waitFor(10, TimeUnit.SECONDS));
        assertEquals(100, client.exitValue());
    }

    /** The client of stoppingTheSimExitsWith100, connected as main connects it. */
    public static void main(String[] args) throws IOException
    {
        new connection(new JMenu()).connect("localhost");
    }
}
