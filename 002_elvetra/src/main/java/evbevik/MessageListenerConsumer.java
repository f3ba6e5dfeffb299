/*
 * Consumes messages from INPUT.Q asynchronously and prints their contents. It looks up the
 * connection factory and queue through JNDI, registers a listener on a consumer, then starts the
 * connection. The main thread then blocks on console input while deliveries run in the listener.
 * After a key is pressed it closes the session and connection.
 */
package evbevik;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;


public class MessageListenerConsumer {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        MessageListenerConsumer mlc = new MessageListenerConsumer();
        mlc.startConsuming();

    }

    public void startConsuming() {

        try {
            InitialContext ictx = new InitialContext();
            QueueConnectionFactory cf = (QueueConnectionFactory) ictx.lookup("jms/XA_Connection_Factory");
            Queue q = (Queue) ictx.lookup("jndi/INPUT.Q");
            QueueConnection conn = cf.createQueueConnection();
            QueueSession session = conn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

            MessageConsumer mc = session.createConsumer(q);
            MyListenerSimple listener = new MyListenerSimple();
            // The listener is registered before conn.start, so it is already in place when the
            // first message is delivered.
            mc.setMessageListener(listener);
            conn.start();

            // keep consuming until a key is pressed
            System.in.read();

            // Closing the session stops delivery to the listener before the connection itself is
            // closed.
            session.close();
            conn.close();

        } catch (IOException ex) {
            Logger.getLogger(MessageListenerConsumer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JMSException ex) {
            Logger.getLogger(MessageListenerConsumer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(MessageListenerConsumer.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    class MyListenerSimple implements MessageListener {

        public void onMessage(Message msg) {
            String m;
            try {
                // Under AUTO_ACKNOWLEDGE, a message is acknowledged once onMessage returns
                // normally; because every exception is caught here, failed messages are still
                // acknowledged.
                if (msg == null) {
                    System.out.println("Message: message null ");

                } else if (msg instanceof ObjectMessage) {
                    // Assumes the object payload is a String; any other payload throws
                    // ClassCastException, which the catch below prints.
                    m = (String) ((ObjectMessage) msg).getObject();
                    System.out.println("JMS client: received message ======> " + m);

                } else if (msg instanceof TextMessage) {
                    m = ((TextMessage) msg).getText();
                    System.out.println("JMS client: received message ======> " + m);
                }

            } // try
            catch (Exception exc) {
                System.out.println("Exception caught :" + exc);
                exc.printStackTrace();
            }
        }
    }
}
