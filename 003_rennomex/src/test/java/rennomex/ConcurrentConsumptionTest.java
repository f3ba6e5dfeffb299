/*
 * Black-box tests that run the consumer program in a child JVM with command-line arguments and
 * read its merged output line by line. One test sends three messages to INPUT.Q on the broker at
 * port 7777 and starts the program with two threads. It collects the printed texts until enough
 * empty-queue reports follow, then checks each message was read exactly once. The other checks
 * that help and a non-numeric thread count each print the usage line and exit with status 0. The
 * child process is held in a field and killed after each test.
 */
package rennomex;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import org.junit.After;
import org.junit.Test;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.Queue;
import com.sun.messaging.QueueConnectionFactory;

/**
 * Runs the consumer program as its users do, in a JVM of its own, against INPUT.Q on the
 * broker at localhost:7777.
 */
public class ConcurrentConsumptionTest {

    private Process program;

    @After
    public void stop() {
        if (program != null) {
            program.destroyForcibly();
        }
    }

    private BufferedReader start(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ConcurrentJMSConsumptionJ2SETest.class.getName()));
        // Arguments are appended after the main class name, so they reach its main method.
        command.addAll(Arrays.asList(args));
        program = new ProcessBuilder(command).redirectErrorStream(true).start();
        return new BufferedReader(new InputStreamReader(program.getInputStream()));
    }

    @Test(timeout = 60000)
    public void threadsReadEachMessageOnce() throws Exception {
        List<String> sent = Arrays.asList("rennomex one", "rennomex three", "rennomex two");
        QueueConnectionFactory factory = new QueueConnectionFactory();
        factory.setProperty(ConnectionConfiguration.imqAddressList, "localhost:7777");
        QueueConnection connection = factory.createQueueConnection("guest", "guest");
        QueueSession session = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(new Queue("INPUT.Q"));
        for (String text : sent) {
            sender.send(session.createTextMessage(text));
        }
        connection.close();

        BufferedReader output = start("--t", "2");
        List<String> read = new ArrayList<String>();
        // once all are read, both threads find the queue empty and a repeat would have shown
        int emptyPolls = 0;
        // Empty reports seen before all three texts are read are not counted, so an early poll
        // cannot end the loop; a duplicate printed before the fourth counted report gives four
        // entries and fails the comparison.
        while (emptyPolls < 4) {
            String line = output.readLine();
            if (line.startsWith("read messsage: ")) {
                read.add(line.substring("read messsage: ".length()));
            } else if (line.equals("No more messages were found.") && read.size() >= sent.size()) {
                emptyPolls++;
            }
        }
        // Sorting removes the thread interleaving; sent is already in sorted order, so equality
        // means each text appears exactly once.
        Collections.sort(read);
        assertEquals(sent, read);
    }

    @Test(timeout = 60000)
    public void usagePathsPrintTheUsageLineAndExit() throws Exception {
        // The first letter is left out because help prints "U" while the error line continues with
        // a lowercase "u".
        String usage = "sage is limited to a single optional argument: [--t numberOfThreads]";
        BufferedReader help = start("help");
        assertEquals("U" + usage, help.readLine());
        assertEquals(0, program.waitFor());

        BufferedReader wrong = start("--t", "x");
        String line;
        // Earlier lines are skipped; a null at end of output throws and fails the test.
        while (!(line = wrong.readLine()).startsWith("Incorrect")) {
        }
        assertEquals("Incorrect usage detected, u" + usage, line);
        // The program exits with status 0 even after incorrect usage.
        assertEquals(0, program.waitFor());
    }
}
