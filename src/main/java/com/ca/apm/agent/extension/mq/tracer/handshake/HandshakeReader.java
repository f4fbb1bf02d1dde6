package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

/**
 * Reader thread for the handshake queue. It runs forever: it reconnects to the queue manager,
 * opens the queue for input, and applies each status message to the MQMonitor agents monitor.
 * While the agent name list is empty it parks on HandshakeNotifier.LOCKOBJECT.
 */
public final class HandshakeReader extends Thread implements HandshakeConstants {
    /**
     * Static, so the last reader constructed replaces the logger that the static createQueueHandle
     * uses.
     */
    private static IModuleFeedbackChannel logger = null;
    private static String queuename = TraceProperties.handshakeQueueNameValue;
    // MQOO_INPUT_SHARED | MQOO_FAIL_IF_QUIESCING | MQOO_INQUIRE
    private static Integer OPEN_READ_OPTIONS = new Integer(8226);

    /**
     * Singleton Instance of the MQMonitorAgentsMonitor class.
     */
    private MQMonitorAgentsMonitor mqMonitorAgents = null;

    /**
     * Extracts the MQMonitor information from the handshake messages.
     */
    private HandshakePacket packet = null;

    /**
     * The agentname of MQClient. This will be used of those messages that is
     * destined to this MQClient (agentname)
     */
    private String agentName = null;

    /**
     * Static and shared through getReadQueue. It holds the handle most recently opened by a
     * reader, and it may be null, or a closed handle after a read failure.
     */
    private static Object readQueue = null;

    public HandshakeReader(String agentName, String threadName, IModuleFeedbackChannel feedback) {
        super(threadName);
        // The logger must be set before HandshakeQM and the singletons are given it below.
        logger = feedback;

        this.agentName = agentName;
        HandshakeQM.setIModuleFeedbackChannel(logger);
        mqMonitorAgents = MQMonitorAgentsMonitor.getInstance(logger);
        // HandshakePacket.getInstance is also used by the writer, so both threads may share one
        // packet. setAgentName updates it for both.
        packet = HandshakePacket.getInstance(agentName, logger);
    }

    /**
     * Updates the agent name used by this reader and its handshake packet.
     * @param agentName
     */
    public void setAgentName(String agentName) {
        this.agentName = agentName;
        // The packet gets the new name too, so later extraction uses the same agent name as
        // readMessage.
        packet.setAgentName(agentName);
    }

    /**
     * Outer loop: close any old connection, wait until agent names exist, connect, open the queue,
     * then read until a read fails or the name list empties. After that it starts over.
     */
    public void run() {
        logger.info(handshakeModule, "Started the handshake reader thread ");

        //Always reestablish and finally keep the connection
        Object handshakeQM = null;

        //Incase if the thread fails in the process of read then cleanup the querymanager, after that the connection should be created.
        while (true) {
            // Only non-null after an earlier pass, so the first pass skips the close and the
            // status reset.
            if (handshakeQM != null) {
                try {
                    if (logger.isDebugEnabled(handshakeModule)) {
                        logger.debug(handshakeModule, "Closing old handshake queuemanager connection for reader. ");
                    }

                    Reflection.closeMQQueueManager(handshakeQM);

                    // With no connection, no heartbeat can be seen, so every agent is reported as
                    // not monitored with a connection-failure status.
                    mqMonitorAgents.setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_CONNECTION_FAILURE);

                    logger
                            .info(handshakeModule,
                                    "Setting the ALLMQMONITOR flag to False since connection is not there hence cannot monitor health of MQMonitor agents now. ");

                } catch (Exception mqe) {

                    //Ignoring the error message..
                    //The connection is established again below.
                }

            }

            if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
                // Loops so that an interrupt while the list is still empty goes back to waiting
                // instead of connecting.
                while (true) {

                    try {
                        synchronized (HandshakeNotifier.LOCKOBJECT) {
                            // Rechecked under the lock so a notify sent between the outer check
                            // and wait() is not missed. The break runs after a wakeup even if the
                            // list is empty again; the inner read loop's emptiness check then
                            // sends it back here.
                            if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {

                                HandshakeNotifier.LOCKOBJECT.wait();

                                logger.info(handshakeModule,
                                        "MQMonitor name provided in the list. Continuing with the handshake reader process");
                            }
                            break;
                        }
                    } catch (InterruptedException e) {
                        if (!MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
                            logger.info(handshakeModule,
                                    "MQMonitor name provided in the list. Continuing with the handshake reader process");
                            break;
                        }
                    }
                }
            }//EOF - if block isMQMOnitorAgentNamesEmpty()

            // Returns null on failure. The outer loop then retries right away, with no sleep on
            // this path.
            handshakeQM = HandshakeQM.establishHandshakeQM();

            if (handshakeQM != null) {
                //Everything fine with the connection to the queue manager. attempt to create queue..
                readQueue = createQueueHandle(handshakeQM);

                if (readQueue != null) {
                    //Set this flag so that we can see if all QMs are monitored
                    //by checking AllQM happened for all the MQMonitoragents in the MQMonitorAgents HashMap.
                    mqMonitorAgents.computeAllQMMonitoredFlag();

                    // Read loop. Any exception that reaches the outer catch closes the queue and
                    // drops back to the reconnect logic. The connection is closed at the top of
                    // the next outer pass.
                    while (true) {
                        try {
                            // An emptied name list ends reading. The next outer pass then closes
                            // the connection and blocks on the lock.
                            if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
                                break;
                            }

                            Object message = null;
                            try {
                                message = readMessage(readQueue);
                            } catch (Exception e) {
                                //Shows that there is a problem in reading the queue.

                                //There is one special case of getting reason code 2016.
                                //If this happens then sleep for 1 minute. And
                                //should reattach to that queue.

                                Throwable mqExceptionObj = e.getCause();

                                // MQ exceptions come wrapped, so the cause is tested through
                                // reflection. Any other failure is rethrown and ends the read
                                // loop.
                                boolean iAmMQException = Reflection.getClassMQException().isInstance(mqExceptionObj);

                                if (!iAmMQException) {
                                    throw e;
                                }

                                int reasonCode = Reflection.getReasonCodeField().getInt(mqExceptionObj);

                                int completionCode = Reflection.getCompletionCodeField().getInt(mqExceptionObj);

                                // Only completion code 2 with reason 2016 is retried in place. It
                                // waits 60 s, then reopens the handle on the same connection.
                                // Every other code ends the loop.
                                if (completionCode == 2 && reasonCode == 2016) {

                                    try {
                                        Thread.sleep(60000);
                                    } catch (InterruptedException ie) {
                                        //This handshakeReader thread interrupted in sleep is not a big deal
                                        logger
                                                .warn(
                                                        handshakeModule,
                                                        "Handshake reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");

                                    }

                                    //This is the only case where it continues..
                                    //Reopen the reader queue handle.
                                    Reflection.closeMQQueue(readQueue);

                                    // If the reopen fails this is null. The next readMessage then
                                    // throws, and that leads to reconnecting.
                                    readQueue = createQueueHandle(handshakeQM);
                                } else {
                                    throw e;
                                }
                            }

                            //readMessage returns null when no message is available.
                            if (message != null) {
                                if (logger.isDebugEnabled(handshakeModule)) {
                                    logger.debug(handshakeModule, "A Message read from handshake queue: " + queuename);
                                }

                                try {
                                    // IOException means the text is not a handshake message. It is
                                    // logged and skipped, and the loop goes on.
                                    processMessage(message);
                                } catch (IOException ioe) {
                                    //The message is not a handshake message..
                                    //skip this message.
                                    logger.warn(handshakeModule, "Wrong type of message received from queue: " + queuename
                                            + " for handshake. Skipping the message." + " Make sure that no other application other the "
                                            + "CA Introscope uses the queue.");
                                }
                            }// EOF - if block message not null
                        } catch (Exception e) {
                            // Failures here are only logged, because the whole connection is torn
                            // down on the next outer pass anyway.
                            if (readQueue != null) {
                                try {
                                    Reflection.closeMQQueue(readQueue);
                                } catch (Exception me) {
                                    logger.warn(handshakeModule, "HandshakeReader: closeMQQueue operation failed");
                                }
                            }

                            break;
                        }
                    } // EOF - inner while block
                } else {
                    //Access to queue is failed. - which is already logged.
                    //but, if connection is still there, another process can try again.

                    logger.warn(handshakeModule, "Problem in getting queue connection for reading from handshake queue: "
                            + TraceProperties.handshakeQueueNameValue + " but, queue manager connection was fine. "
                            + "Check if the queue exist in the queuemanager or queuename given " + "in the property files is correct. "
                            + " Going to sleep for " + MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again.");

                    //Here sleep is required other wise the loop will continue not making
                    //another thread execute for an open queue, with causing the 100% processor looping.
                    try {
                        // Without this wait, a queue that cannot be opened would make the outer
                        // loop spin on reconnects.
                        Thread.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);
                    } catch (InterruptedException ie) {
                        //This handshakeReader thread interrupted in sleep is not a big deal
                        logger
                                .warn(
                                        handshakeModule,
                                        "Handshake reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");

                    }
                }
            }
        }//EOF - while loop..
    }//EOF - run()

    /**
     * A null line is ignored without logging. A line the packet cannot parse is logged and
     * skipped.
     */
    private void processMessage(Object message) throws IOException {
        // if it fails process on the message, just skip the message.
        // Read the content from the message
        String text = Reflection.readLine(message);
        if (text != null) {

            //extract the agentname and message from the MQMessage
            String mqMonitorInfo[] = packet.extractMQMonitorInformation(text);

            if (mqMonitorInfo != null) {
                String mqMonitorAgentName = mqMonitorInfo[HandshakePacket.MQMONITOR_AGENTNAME];

                String mqMonitorAgentStatusMsg = mqMonitorInfo[HandshakePacket.MQMONITOR_MESSAGE];

                mqMonitorAgents.setMQMonitorAgentStatus(mqMonitorAgentName, mqMonitorAgentStatusMsg);
            } else {
                logger.warn(handshakeModule, "Wrong type of message received from queue: " + queuename + " for handshake. Skipping the message."
                        + " Make sure that no other application is using the queue");
            }
        }
    }

    /**
     * createQueueHandle
     * @param handshakeQM - The mqms qmhandle
     *
     * @return - the mqms queueHandle, or null on failure.
     */
    private static Object createQueueHandle(Object handshakeQM) {
        Object handshakeQueueReader = null;

        try {

            handshakeQueueReader = Reflection.createMQQueueGet(handshakeQM, queuename, OPEN_READ_OPTIONS);

            logger.info(handshakeModule, "Successful read connection to queue: " + queuename + " for handshake");

            return handshakeQueueReader;
        } catch (Exception mqe) {

            logger.warn(handshakeModule, "Problem in creating connection to queue: " + queuename + " for handshake. " + mqe.getMessage());
            if (logger.isDebugEnabled(handshakeModule)) {
                logger.debug(mqe);
            }

            return null;
        }
    }

    /**
     * readMessage
     * @param queue - Queue handle from where the message needs to be read.
     * @return the message read, or null if none was read
     */
    private Object readMessage(Object queue) throws Exception {
        // The message is tagged with the current agentName before the get. Null means the get
        // reported no message; MQ errors are logged and rethrown so run() can inspect the reason
        // code.
        try {
            Object message = Reflection.createMyMessage(agentName);
            Object gmo = Reflection.getGMO();

            if (!Reflection.getMessageFromQueue(queue, message, gmo)) {
                return null;
            }

            return message;
        } catch (Exception mqe) {
            logger.warn(handshakeModule, "Problem in reading from queue: " + queuename + " for handshake");
            if (logger.isDebugEnabled(handshakeModule)) {
                logger.debug(mqe);
            }

            throw mqe;
        }
    }

    public static Object getReadQueue() {
        return readQueue;
    }

}
