/*
 * Black-box tests that launch the populator and the listener as separate java processes on this
 * test's own class path. They check the queue through a broker connection opened before each test
 * and closed after it. The first test waits for the populator to exit, then expects each
 * $-separated chunk of the message file on INPUT.Q in file order and nothing after. The second
 * preloads three messages, starts the listener, scrapes its output for the received lines, then
 * sends a newline to its stdin and expects it to exit. The last started process is kept so cleanup
 * can kill it.
 */
package elvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.Queue;
import com.sun.messaging.QueueConnectionFactory;

import evbevik.MessageListenerConsumer;

/**
 * Runs the populator and the listener as their users do, each in a JVM of its own, against
 * INPUT.Q on the broker at localhost:7676 and the JNDI names that openmq.sh binds.
 */
public class InputQueueTest {

    private QueueConnection connection;
    private QueueSession session;
    private Process program;

    @Before
    public void connect() throws Exception {
        QueueConnectionFactory factory = new QueueConnectionFactory();
        factory.setProperty(ConnectionConfiguration.imqAddressList, "localhost:7676");
        connection = factory.createQueueConnection("guest", "guest");
        session = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        // Receivers get nothing until the connection is started; sending works either way.
        connection.start();
    }

    @After
    public void close() throws Exception {
        connection.close();
        if (program != null) {
            // Stops a child that hung or is still waiting for input, so it does not outlive the
            // test; this has no effect once the child has exited.
            program.destroyForcibly();
        }
    }

    private Process start(Class<?> main) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Merging stderr into stdout lets one reader drain everything, so a full error pipe cannot
        // block the child.
        program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
                .redirectErrorStream(true).start();
        return program;
    }

    @Test(timeout = 60000)
    public void populatorSendsEachMessageOfTheFileInOrder() throws Exception {
        assertEquals(0, start(MessagePopulator.class).waitFor());

        String file = new String(Files.readAllBytes(Paths.get("src/main/resources/elvetra/10000_swift_messages.txt")));
        QueueReceiver receiver = session.createReceiver(new Queue("INPUT.Q"));
        // The $ is escaped because it is a regex anchor, and split drops trailing empty strings,
        // so "A$B$" yields [A, B].
        for (String expected : file.split("\\$")) {
            assertEquals(expected, ((TextMessage) receiver.receive(5000)).getText());
        }
        // A second of silence shows the populator sent no extra messages.
        assertNull(receiver.receive(1000));
    }

    @Test(timeout = 60000)
    public void listenerPrintsEachMessageUntilEnterIsPressed() throws Exception {
        List<String> sent = Arrays.asList("listener one", "listener two", "listener three");
        QueueSender sender = session.createSender(new Queue("INPUT.Q"));
        for (String text : sent) {
            sender.send(session.createTextMessage(text));
        }

        Process listener = start(MessageListenerConsumer.class);
        BufferedReader output = new BufferedReader(new InputStreamReader(listener.getInputStream()));
        List<String> printed = new ArrayList<String>();
        // If the listener exits early, readLine returns null and startsWith throws, failing the
        // test; the timeout bounds a silent hang.
        while (printed.size() < sent.size()) {
            String line = output.readLine();
            if (line.startsWith("JMS client: received message ======> ")) {
                printed.add(line.substring("JMS client: received message ======> ".length()));
            }
        }
        assertEquals(sent, printed);

        listener.getOutputStream().write('\n');
        listener.getOutputStream().flush();
        // waitFor returns false if the listener has not exited within 10 seconds.
        assertTrue(listener.waitFor(10, TimeUnit.SECONDS));
    }
}
