package js.java.plugins.monitorWand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import javax.swing.JMenu;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the Sim stand-in on a copy of the example scenario and connects to it as main does, until
 * the four departures of the scenario are there.
 */
public abstract class simFixture
{
    static final String JAVA=System.getProperty("java.home")+"/bin/java";
    static final String CLASSPATH=System.getProperty("java.class.path");

    protected Path scenario;
    protected Process sim;
    protected final JMenu menu=new JMenu();
    protected connection c;

    @Before
    public void startSim() throws Exception
    {
        scenario=Files.createTempFile("szenario", ".txt");
        Files.copy(Path.of("stubs/szenario.txt"), scenario, StandardCopyOption.REPLACE_EXISTING);
        sim=new ProcessBuilder(JAVA, "-cp", CLASSPATH, "Sim", scenario.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // main exits when the connection closes; the tests' JVM must go on.
        c=new connection(menu)
        {
            protected void closed()
            {
            }
        };
        for(int i=0; ; i++)
        {
            try
            {
                c.connect("localhost");
                break;
            }
            catch(IOException e)
            {
                if(i==100) throw e;
                Thread.sleep(100);
            }
        }
        await(() -> c.getAbfahrten().size()==4);
    }

    @After
    public void stopSim() throws Exception
    {
        sim.destroy();
        sim.waitFor();
        Files.deleteIfExists(scenario);
    }

    /** Waits up to 40 s, longer than one poll, for the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for(int i=0; i<400; i++)
        {
            try
            {
                if(condition.getAsBoolean())
                    return;
            }
            catch(ConcurrentModificationException e)
            {
                // getAbfahrten ran while the reader thread changed the train list; try again.
            }
            Thread.sleep(100);
        }
    }
}
