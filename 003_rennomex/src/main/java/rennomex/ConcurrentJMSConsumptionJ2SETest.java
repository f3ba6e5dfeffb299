/*
 * Starts a chosen number of threads that each keep consuming and printing text messages from one
 * OpenMQ queue. main reads an optional "--t N" argument into the thread count. init builds the
 * shared connection factory and queue. runTest then gives both, with the fixed credentials, to one
 * OpenMQConsumer per thread. init must run before runTest, since each consumer gets the factory
 * and queue references when it is constructed.
 */
package rennomex;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.QueueConnectionFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Queue;

public class ConcurrentJMSConsumptionJ2SETest {

    /**
     * Default thread count, replaced only by a parsed --t argument; zero or a negative value
     * starts no consumers, because the loop in runTest never runs.
     */
    private int numOfThreads = 10;
    private QueueConnectionFactory connectionFactory = null;
    private Queue inputQueue = null;
    private String user = "guest";
    private String password = "guest";
    private String openMQHost = "localhost";
    private String openMQPort = "7777";

    public static void main(String[] args) {
        ConcurrentJMSConsumptionJ2SETest me = new ConcurrentJMSConsumptionJ2SETest();
        if (args != null || args.length > 0){
            me.processArgsForThreads(args);
        }
        try {
            me.init();
            me.runTest();
        } catch (JMSException ex) {
            Logger.getLogger(ConcurrentJMSConsumptionJ2SETest.class.getName()).log(Level.SEVERE, "JMSException encountered, exiting in error", ex);
            System.exit(1);
        }

    }

    private void init() throws JMSException {
        connectionFactory = new QueueConnectionFactory();
        // The broker address is built as "host:port", so with the defaults it is localhost:7777.
        connectionFactory.setProperty(ConnectionConfiguration.imqAddressList, openMQHost + ":" + openMQPort);
        System.out.println("initialising input queue");
        inputQueue = new com.sun.messaging.Queue("INPUT.Q");
    }

    private void runTest() {
        OpenMQConsumer mqConsumer;

        // Counts from 1 to numOfThreads inclusive, so the default of 10 starts ten threads; they
        // share one factory and queue object, but each consumer opens its own connections.
        for (int i = 1; i <= this.numOfThreads; i++) {
            mqConsumer = new OpenMQConsumer(connectionFactory, inputQueue, user, password);
            new Thread(mqConsumer).start();
        }
    }

    private void processArgsForThreads(String[] args) {
        if (args == null || args.length == 0) {
            return;
        } else {
            if (args.length == 1 && args[0].equals("?") || args[0].equals("help")) {
                this.printUsageAndExit(false);
            }
            
            // Anything other than exactly two arguments with "--t" first prints the usage text and
            // ends the program; "--t 4" sets four threads, while "--t four" fails to parse and
            // exits the same way.
            if (args.length != 2 || !args[0].equals("--t")) {
               this.printUsageAndExit(true);
            } else {
                try {
                    this.numOfThreads = Integer.parseInt(args[1]);
                } catch (NumberFormatException nfe) {
                    System.err.println(nfe);
                    this.printUsageAndExit(true);
                }
            }
        }
    }

    private void printUsageAndExit(boolean incorrectUse) {
        StringBuilder sb = new StringBuilder();
        
        if (incorrectUse){
            sb.append("Incorrect usage detected, u");
        } else {
            sb.append("U");
        }
        
        sb.append("sage is limited to a single optional argument: [--t numberOfThreads]");
        System.out.println(sb.toString());
        System.exit(0);
    }
    
    // getters and setters

    public int getNumOfThreads() {
        return this.numOfThreads;
    }

    public void setNumOfThreads(int numOfThreads) {
        this.numOfThreads = numOfThreads;
    }
}
