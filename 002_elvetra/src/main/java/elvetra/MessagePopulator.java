/*
 * Loads delimiter-separated test messages from a classpath resource and sends each one as a text
 * message to the INPUT.Q queue. populateFromTestDataFile reads the file, splits it into a list,
 * then hands the list to one of two send paths chosen by a flag. The GF path looks up its factory
 * and queue through JNDI; the OpenMQ path builds a broker connection directly from host and port.
 * Each path keeps its own producer, session and connection fields, and its own close method
 * releases only those fields.
 */
package elvetra;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Produces messages on the INPUT.Q for use in testing the JMS listeners
 *
 */
public class MessagePopulator {

	Logger logger = Logger.getLogger(MessagePopulator.class.getName());
	/**
	 * Starts at 1000, the count populateWithTestMessages sends; getMessagesFromFile overwrites it
	 * with the number of parsed messages, so the completion log reports the real count.
	 */
	int numOfMessages = 1000;
	InitialContext incx;
	QueueConnectionFactory connectionFactory;
	QueueConnection connection;
	QueueSession session;
	Queue q;
    MessageProducer messageProducer;
    TextMessage message;
	/**
	 * Resolved by getResourceAsStream relative to this class's package, so the file must sit
	 * beside the class on the classpath.
	 */
	final static String inputFile = "10000_swift_messages.txt";
	final static String openMQHost = "localhost";
	final static String openMQPort = "7676";
	QueueSender messageSender;
	QueueSession sess;
	QueueConnection conn;

	public static void main(String[] args) {
		MessagePopulator mp = new MessagePopulator();
		// false selects the direct OpenMQ path; System.exit then ends the JVM once sending has
		// returned or failed.
		mp.populateFromTestDataFile(false);
		
		System.exit(0);
	}

	/**
	 * Reads the test data file and sends its messages either through the
	 * GF connection factory or directly through an OpenMQ connection.
	 */
	private void populateFromTestDataFile(boolean useGFConnFact){
		InputStream input;
    	try {
    		logger.log(Level.INFO, "about to populate INPUT.Q using " + inputFile);
    		input = this.getClass().getResourceAsStream(inputFile);
    		// getResourceAsStream returns null instead of throwing when the resource is absent, so
    		// this turns that case into the IOException handled below.
    		if(input==null) throw new IOException("could not load " + inputFile);    		
    		List<String> messages = getMessagesFromFile(input, "$");
    		if(useGFConnFact){
    		populateWithGFConnectionFactory(messages);
    		} else {
    			populateUsingMQConnection(messages);
    		}
    		logger.log(Level.INFO, "completed writing " + numOfMessages + " to the input.q");    		
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);        
        } catch (NamingException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (JMSException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
    		// Cleanup follows the same flag as the send path, so only the fields that branch
    		// opened are closed; the close methods skip null fields, so this also runs when setup
    		// failed early.
    		if(useGFConnFact){
    			closeGFResources();
    		} else {
    			closeMQResources();
			}
        }
	}
	
	/**
	 * Splits the stream contents into messages separated by the delimiter
	 * (a single character).
	 * 
	 * @param input stream with the messages
	 * @param delimiter message separator
	 * @return the messages in file order
	 * @throws IOException if the stream cannot be read
	 */
	private List<String> getMessagesFromFile(InputStream input, String delimiter) throws IOException{
		List<String> msgs = new ArrayList<String>();
		boolean moreMessages = true;
		String s = streamToString(input);
		int sepPos = 0;
		String sMsg = s;
		
		// Example with delimiter $: "a$b$c" yields a, b and c. When the remaining text holds no
		// delimiter, or starts with one (index 0), the whole remainder becomes the last message
		// and the loop stops, so empty input still yields one empty message.
		while(moreMessages){
			sepPos = s.indexOf(delimiter);
			if(sepPos>0) {
				sMsg = s.substring(0, sepPos);
				// Skips exactly one character past the separator, which is why the delimiter must
				// be a single character.
				s = s.substring(sepPos+1);
			} else {
				sMsg = s;
				moreMessages = false;
			}
			msgs.add(sMsg);
		}
		
		numOfMessages = msgs.size();
		
		return msgs;
	}
	
	private void populateUsingMQConnection(List<String> messages){
		try{
			logger.log(Level.INFO, "populating directly using sun queue connection factory");
			// Opens the connection without JNDI and must run before the loop, since sess and
			// messageSender are set here.
			initForOpenMQ();
    		for(String mess:messages){
			    TextMessage msg = sess.createTextMessage(mess);
			    messageSender.send(msg);
    		}
		} catch (JMSException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    	finally {
        	closeMQResources();
        }
	}
	
	private void populateWithGFConnectionFactory(List<String> messages)  throws NamingException, JMSException{
    	logger.log(Level.INFO, "populating using GF connection factory");
    	initForGF();
    	for(String msg:messages){
	        // Reuses the shared message field for each send, overwriting the previous message.
	        message = session.createTextMessage(msg);
	        messageProducer.send(message);
    	}
	}
		
	private String streamToString(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			// Each chunk of up to 4096 bytes is decoded with the platform default charset.
			out.append(new String(b, 0, n));
		}
		return out.toString();
	}
	
	private void populateWithTestMessages(){

		try {
			initForGF();
		    for(int i=1; i<=numOfMessages;i++){
		        message = session.createTextMessage("tester message " + i);
		        messageProducer.send(message);
		    }
		    logger.log(Level.INFO, "completed writing " + numOfMessages + " to the input.q");
        } catch (JMSException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
        	closeGFResources();
        }
	}
	
	private void initForGF()  throws NamingException, JMSException{
		incx = new InitialContext();
	    connectionFactory = (QueueConnectionFactory) 
	             incx.lookup("jms/XA_Connection_Factory");	
	    connection = connectionFactory.createQueueConnection();
	    session = connection.createQueueSession(false,
	            QueueSession.AUTO_ACKNOWLEDGE);
	    // Both the factory and the queue must already be bound under these JNDI names in the
	    // naming environment.
	    q = (Queue) incx.lookup("jndi/INPUT.Q");
	    messageProducer =  session.createProducer(q);
	    connection.start();
	}
	
	private void initForOpenMQ() throws JMSException{
		com.sun.messaging.QueueConnectionFactory connFactory =
				  new com.sun.messaging.QueueConnectionFactory();
		
		// Points the factory at the broker address built from the host and port constants, here
		// localhost:7676.
		connFactory.setProperty(com.sun.messaging.ConnectionConfiguration.imqAddressList,
    openMQHost + ":" + openMQPort);  	
		    
		 Queue targetQueue =
		   new com.sun.messaging.Queue("INPUT.Q");
		 
		    conn = connFactory.createQueueConnection(
		        "admin", "admin");
		    sess = conn.createQueueSession(false,
		        QueueSession.AUTO_ACKNOWLEDGE);
		    conn.start();
		    
		    // The sender is bound to INPUT.Q, so send(msg) needs no destination argument.
		    messageSender = sess.createSender(targetQueue);
	}
	
	private void closeGFResources(){
        try {
        	// Closes in reverse order of creation: producer, then session, then connection; a
        	// JMSException at any step skips the remaining closes.
        	if (messageProducer != null) {
        		messageProducer.close();
        	}
            if (session != null) {
                session.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (JMSException ex) {
            logger.log(Level.SEVERE, null, ex);
        }		
	}	

	private void closeMQResources(){
        try {
        	if (messageSender != null) {
        		messageSender.close();
        	}
            if (sess != null) {
                sess.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (JMSException ex) {
        	logger.log(Level.SEVERE, null, ex);
        }		
	}	
}
