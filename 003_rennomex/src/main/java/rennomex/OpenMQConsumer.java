/*
 * Runs as a thread that polls one JMS queue without end and prints each text message it takes.
 * Every read opens a new connection, session and consumer through the shared factory. It then
 * waits briefly, and then longer, for a message, and closes all three in a finally block. The
 * resource fields hold the objects of the current read, so closeResources can release whatever was
 * opened before a failure.
 */
package rennomex;

import com.sun.messaging.QueueConnectionFactory;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class OpenMQConsumer implements Runnable {

    private QueueConnectionFactory connectionFactory = null;
    private Queue inputQueue = null;
    private String user = null;
    private String password = null;

    /**
     * Set during each read and used by closeResources; if threads shared one instance, one read
     * could overwrite another's references before they were closed.
     */
    private MessageConsumer consumer = null;
    private QueueSession session = null;
    private QueueConnection connection = null;

    
    public OpenMQConsumer(QueueConnectionFactory factory, Queue inputQueue, String user, String password) {
        this.connectionFactory = factory;
        this.inputQueue = inputQueue;
        this.user = user;
        this.password = password;
    }



    public void run() {
        System.out.println("prompt continuously in infinite loop");
        // No exit condition: a null read (empty queue or JMSException) just starts the next poll.
        // Only an unchecked exception, such as the one thrown for a non-text message, ends the
        // loop and the thread.
        while (true) {
            readAndPrintMessage();
        }
    }

    private void closeResources() {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (JMSException e) {
                System.err.println(e);
            }
        }
        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                System.err.println(e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                System.err.println(e);
            }
        }
    }

    private boolean readAndPrintMessage() {
        String msg = readSingleMsgFromQueue();

        if (msg != null) {
            System.out.println("read messsage: " + msg);
        }

        return msg == null;
    }

    public String readSingleMsgFromQueue() {
        try {

            connection = getConnection();
            session = createQueueSession(connection);
            // The connection has to be started before receive, because a stopped connection
            // delivers no messages to its consumers.
            connection.start();

            consumer = session.createConsumer(inputQueue);

            // short poll first, then a longer wait before giving up
            Message m = consumer.receive(5);

            if (m != null) {
                return getMessageContent(m);
            }

            // If the 5 ms poll returns nothing, this waits up to 1500 ms, so an empty queue costs
            // about 1.5 s per loop before null is returned.
            Message mes = consumer.receive(1500);

            if (mes != null) {
                return getMessageContent(mes);
            }

            System.out.println("No more messages were found.");

            return null;

        } catch (JMSException e) {
            System.err.println("error whilst consuming a single message from queue");
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return and every exception, so each read closes what it opened even
            // when getMessageContent throws.
            closeResources();
        }
    }

    private String getMessageContent(Message m) throws JMSException {
        if (m instanceof TextMessage) {
            TextMessage message = (TextMessage) m;
            return message.getText();
        }

        throw new UnsupportedOperationException("encountered non text message,  " + m);
    }

    private QueueConnection getConnection() throws JMSException {
        return connectionFactory.createQueueConnection(user, password);
    }

    private QueueSession createQueueSession(QueueConnection connection)
            throws JMSException {
        // The session is not transacted and uses AUTO_ACKNOWLEDGE, so a message counts as consumed
        // once receive returns it, before it is printed.
        return connection.createQueueSession(false,
                QueueSession.AUTO_ACKNOWLEDGE);
    }
}
