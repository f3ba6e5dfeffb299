/*
 * Integration test that deploys the consumer bean once for the whole class and reaches it through
 * its remote view. The first test puts one text and one bytes message on INPUT.Q directly through
 * the broker. It then expects two successful calls and one empty report, comparing what the bean
 * logs with what was sent. The second test points the JNDI provider URL at a missing directory and
 * expects the failure to come back wrapped by the container. The container and bean are shared
 * static state, so the first test also depends on INPUT.Q holding nothing else.
 */
package com.example.company.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.jms.BytesMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.messaging.ConnectionConfiguration;
import com.sun.messaging.Queue;
import com.sun.messaging.QueueConnectionFactory;

/**
 * Deploys the bean in OpenEJB's embeddable container and calls it through its remote interface,
 * against the broker on localhost:7676 and the JNDI names that openmq.sh binds.
 */
public class StatelessSessionConsumerEjbBeanTest {

    private static EJBContainer container;
    private static StatelessSessionConsumerEjbBeanRemote bean;

    @BeforeClass
    public static void deploy() throws Exception {
        container = EJBContainer.createEJBContainer();
        // The name follows the java:global/module/bean pattern, so renaming the module or the bean
        // class breaks this lookup.
        bean = (StatelessSessionConsumerEjbBeanRemote) container.getContext()
                .lookup("java:global/001_ejb/StatelessSessionConsumerEjbBean");
    }

    @AfterClass
    public static void close() {
        container.close();
    }

    @Test
    public void consumesTextAndBytesMessagesThenReportsAnEmptyQueue() throws Exception {
        QueueConnectionFactory factory = new QueueConnectionFactory();
        factory.setProperty(ConnectionConfiguration.imqAddressList, "localhost:7676");
        QueueConnection connection = factory.createQueueConnection("guest", "guest");
        QueueSession session = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        // The queue is addressed by its physical name rather than looked up, so sending does not
        // depend on the naming entries.
        QueueSender sender = session.createSender(new Queue("INPUT.Q"));
        sender.send(session.createTextMessage("text for the bean"));
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes("bytes for the bean".getBytes());
        sender.send(bytes);
        // Sends in a non-transacted session are complete when send returns, so closing here does
        // not lose them.
        connection.close();

        final List<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Records from the bean go to the logger named after its class; getMessage gives the raw
        // text, without parameter formatting.
        Logger logger = Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName());
        logger.addHandler(handler);
        try {
            // Two true results match the two sent messages, and false means the queue is drained;
            // a message left over from an earlier run would make the third call return true.
            assertTrue(bean.consumeFromQueue());
            assertTrue(bean.consumeFromQueue());
            assertFalse(bean.consumeFromQueue());
        } finally {
            // Removed in finally so that a failed assertion does not leave the handler collecting
            // records in later tests.
            logger.removeHandler(handler);
        }
        // The bytes message is logged as text just like the text message, in send order.
        assertEquals("[consumed message: text for the bean, consumed message: bytes for the bean]", logged.toString());
    }

    @Test
    public void namingFailureIsReportedAsRemoteException() throws Exception {
        // The embeddable container shares this JVM, so the property is in effect during the bean
        // call below.
        System.setProperty("java.naming.provider.url", "file:///nonexistent-backend-jndi");
        try {
            bean.consumeFromQueue();
            fail("no exception");
        } catch (EJBException expected) {
            // the container hands the bean's RemoteException on as a system exception
            assertTrue(expected.getCause() instanceof RemoteException);
        } finally {
            // Cleared in finally because JUnit does not fix test order, and the other test needs
            // normal naming.
            System.clearProperty("java.naming.provider.url");
        }
    }
}
