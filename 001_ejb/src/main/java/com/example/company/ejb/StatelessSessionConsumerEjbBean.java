/*
 * Receives at most one message per call from a JMS queue found through JNDI, and logs its body as
 * text. consumeFromQueue calls init on every call to build a fresh connection, session and
 * consumer, then waits up to one second for a message. It closes everything in a finally block
 * through closeResources. Naming and JMS failures are logged and rethrown as RemoteException. The
 * fields carry the resources of the current call so that cleanup can reach them.
 */
package com.example.company.ejb;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

@Stateless
public class StatelessSessionConsumerEjbBean implements StatelessSessionConsumerEjbBeanRemote {

    /**
     * JNDI names that init looks up: the input queue here and the connection factory below.
     */
    private String INPUT_Q = "jndi/INPUT.Q";
    private String conFactory = "jms/XA_Connection_Factory";
    private QueueConnection connection;
    private Session session;
    private MessageConsumer messageConsumer;
    private InitialContext jndiContext;

    private void init() throws NamingException, JMSException {
        jndiContext = new InitialContext();
        QueueConnectionFactory connectionFactory = (QueueConnectionFactory) jndiContext.lookup(conFactory);
        connection = connectionFactory.createQueueConnection();
        session = connection.createSession(false, Session.SESSION_TRANSACTED);
        Destination destination = (Destination) jndiContext.lookup(INPUT_Q);
        messageConsumer = session.createConsumer(destination);

        // Starting the connection is required before receive can deliver messages.
        connection.start();
    }

    public boolean consumeFromQueue() throws RemoteException {
        boolean consumed = false;

        try {
            init();

            // Waits up to 1000 milliseconds; null means nothing arrived in that time, so the
            // method returns false and the finally block still closes the resources.
            Message message = messageConsumer.receive(1000);
            if (message == null) {
                return false;
            }
            String body = "";
            if (message instanceof TextMessage) {
                TextMessage tmsg = (TextMessage) message;
                body = tmsg.getText();
            } else {
                BytesMessage bmsg = (BytesMessage) message;
                // getBodyLength returns a long, so it is cast to int to size the buffer that
                // readBytes then fills.
                byte[] bytes = new byte[(int) bmsg.getBodyLength()];
                bmsg.readBytes(bytes);
                // Decodes the bytes with the platform default charset.
                body = new String(bytes);
            }
            Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.INFO, "consumed message: " + body);
            consumed = true;

        } catch (NamingException ex) {
            Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.SEVERE, "NamingException encountered whilst trying to consume from the input queue", ex);
            // Only the exception's message text goes into the RemoteException; the full cause is
            // logged just above.
            throw new RemoteException(ex.getMessage());
        } catch (JMSException ex) {
            Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.SEVERE, "JMSException encountered whilst trying to consume from the input queue", ex);
            throw new RemoteException(ex.getMessage());
        } finally {
            try {
                // Runs on every exit, including the early return. Cleanup errors are only logged,
                // so they don't replace the method's result or its exception.
                closeResources();
            } catch (JMSException ex) {
                Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NamingException ex) {
                Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return consumed;
    }

    /**
     * Closes resources in the reverse order of creation. Each one is null-checked, so a failure
     * partway through init still releases whatever was opened.
     */
    private void closeResources() throws JMSException, NamingException {
        if (messageConsumer != null) {
            messageConsumer.close();
        }
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.close();
        }
        if (jndiContext != null) {
            jndiContext.close();
        }
    }
}
