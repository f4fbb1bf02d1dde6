package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * HandshakeWriter writes messages to the MQ handshake queue.
 * It is a singleton.
 */
public final class HandshakeWriter extends Thread implements HandshakeConstants {
    private IModuleFeedbackChannel logger = null;

    private static String queuename = TraceProperties.handshakeQueueNameValue;

    // MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING | MQOO_INQUIRE
    private static Integer OPEN_WRITE_OPTIONS = new Integer(8240);

    private String agentName = null;

    /**
     * Static and shared through getWriteQueue. After a write failure it may still point at a
     * closed handle.
     */
    private static Object writeQueue = null;

    /**
     * Created only once. Arguments passed to later getInstance calls are ignored.
     */
    private static HandshakeWriter instance = null;

    private HandshakePacket packet = null;

    /**
     * Singleton instance of the MQMonitorAgentsMonitor class.
     */
    private MQMonitorAgentsMonitor mqMonitorAgents = null;

    //Number of heartbeat cycles since the last keep alive message.
    private int count = 0;

    /**
     * Private constructor.
     */
    private HandshakeWriter(String agentName, String threadName, IModuleFeedbackChannel feedback) {
        super(threadName);
        logger = feedback;
        this.agentName = agentName;

        HandshakeQM.setIModuleFeedbackChannel(logger);

        packet = HandshakePacket.getInstance(agentName, logger);
        mqMonitorAgents = MQMonitorAgentsMonitor.getInstance(logger);
    }

    /**
     * See comments in HandshakeReader.setAgentName
     * @param agentName
     */
    public void setAgentName(String agentName) {
        this.agentName = agentName;
        packet.setAgentName(agentName);
    }

    /**
     * The HandshakeWriter is a singleton.
     * @return - the instance of the HandshakeWriter
     */
    public static synchronized HandshakeWriter getInstance(String agentName, String threadName, IModuleFeedbackChannel feedback) {
        if (instance == null) {
            instance = new HandshakeWriter(agentName, threadName, feedback);
        }
        return instance;
    }

    /**
     * The functionality of this thread is to write the queue of MQMonitor
     * agents every fixed interval of time. If no message is received from an
     * MQMonitor agent within this interval, then the All_QM_Monitored flag
     * is set to false.
     */
    public void run() {
        logger.info(handshakeModule, "Started the handshake writer thread ");

        //Always reestablish and finally keep the connection
        Object handshakeQM = null;

        //If connection is not present, then it will try again and again to create the connection by using
        //establishHandshakeQM until it success in opening the connection.

        //If connection is closed, then it should again to create the connection by using establishHandshakeQM. and get the new
        //mqhandle object for that queuemanager.
        while (true) {
            // Unlike the reader, the writer does not change monitored status when it closes a
            // connection.
            if (handshakeQM != null) {
                try {
                    logger.info(handshakeModule, "Closing old handshake queuemanager connection for writer");

                    Reflection.closeMQQueueManager(handshakeQM);
                } catch (Exception mqe) {

                    //Ignoring the error message..
                    //The connection is established again below.
                }

            }//EOF - if block.

            if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
                while (true) {

                    try {
                        synchronized (HandshakeNotifier.LOCKOBJECT) {
                            // Rechecked under the lock so a notify that arrives before wait() is
                            // not lost.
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
                                    "MQMonitor name provided in the list. Continuing with the handshake writer process");
                            break;
                        }
                    }
                }
            }//EOF - if block isMQMOnitorAgentNamesEmpty()

            // Returns null on failure, and then the outer loop retries with no delay.
            handshakeQM = HandshakeQM.establishHandshakeQM();

            if (handshakeQM != null) {
                //Everything is fine with the connection..

                boolean successfulQueueConn = createQueueHandle(handshakeQM);

                if (successfulQueueConn) {
                    while (true) {

                        if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
                            break;
                        }

                        // False means a put threw. The queue handle is closed and the outer loop
                        // reconnects.
                        boolean done = writeMessageToMQMonitorAgents();

                        if (!done) {
                            if (writeQueue != null) {
                                try {
                                    Reflection.closeMQQueue(writeQueue);
                                } catch (Exception mqe) {

                                }
                            }
                            break; //This shows that the queue is unusable..
                        }

                        /*
                         * Else, it had written message successful..
                         */
                        //incrementing the count..
                        count++;

                        //Having a count check and writing the keep alive message, since
                        //to write that, the thread need not be interrupted.
                        if (count >= KEEPALIVE_CYCLE_COUNT) {

                            done = writeKeepAliveMessageToMQMonitorAgents();

                            count = 0;

                            if (!done) {
                                Reflection.closeMQQueue(writeQueue);
                                break; //The queue is unusable, as above..
                            }
                        }

                        //Just sleep for some time, before reentering the loop
                        //writeMessageToMQMonitorAgents().. automatically.
                        try {
                            // This interval equals the 360000 ms threshold in
                            // writeMessageToMQMonitorAgents. An agent whose last update came just
                            // under one interval before a cycle is therefore checked about one
                            // interval later.
                            Thread.sleep(SLEEP_INTERVAL_SIGNALLING_MQMONITOR_AGENTS);
                        } catch (InterruptedException ie) {
                            //This handshakeWriter thread interrupted in sleep is not a big deal
                            logger
                                    .warn(
                                            handshakeModule,
                                            "Handshake writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");

                        }
                    }//EOF - while loop (inner)

                } else {
                    // The text says "reading", but this is the writer's open failure. It waits 60
                    // s so the loop does not spin.
                    logger.warn(handshakeModule, "Problem in getting queue connection for reading from handshake queue: "
                            + TraceProperties.handshakeQueueNameValue + " but, queue manager connection was fine. "
                            + "Check if the queue exist in the queuemanager or queuename given " + "in the property files is correct. "
                            + " Going to sleep for " + MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION + " milliseconds before trying again.");

                    //Here sleep is required other wise the loop will continue not making
                    //another thread execute for an open queue, with causing the 100% processor looping.
                    try {
                        Thread.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);
                    } catch (InterruptedException ie) {
                        //This handshakeWriter thread interrupted in sleep is not a big deal
                        logger.debug(handshakeModule,
                                "Handshake writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");

                    }
                }
            }
        }//EOF - while loop Outer
    }//EOF - run()

    // synchronzied is needed over here incase if any other thread tries to access
    //while writemessage on.
    private synchronized boolean createQueueHandle(Object handshakeQM) {

        try {

            writeQueue = Reflection.createMQQueuePut(handshakeQM, queuename, OPEN_WRITE_OPTIONS);

            logger.info(handshakeModule, "Successful write connection to queue: " + queuename + " for handshake");
            return true;
        } catch (Exception mqe) {

            logger.warn(handshakeModule, "Problem in creating write connection to queue: " + queuename + " for handshake. " + mqe.getMessage());
            if (logger.isDebugEnabled(handshakeModule)) {
                logger.debug(mqe);
            }

            return false;
        }
    }

    /**
     * @return boolean - false, if writing a message to the queue fails
     * true - if writing is successful or there is no MQMonitor agent.
     */
    private boolean writeMessageToMQMonitorAgents() {

        long currentTimeInMillis = System.currentTimeMillis();

        HandshakeMQMonitorAgent mqMonitorAgentArray[] = mqMonitorAgents.getMQMonitorAgentsArray();

        //Go through all the MQMonitor agents one by one and
        //send the message to each agent whose heartbeat interval has passed.
        if (mqMonitorAgentArray != null && mqMonitorAgentArray.length > 0) {

            try {
                for (int i = 0; i < mqMonitorAgentArray.length; i++) {
                    HandshakeMQMonitorAgent mqMonitorAgent = mqMonitorAgentArray[i];

                    long timestampLastStatusUpdate = mqMonitorAgent.getTimestamp();

                    long elapsedTime = currentTimeInMillis - timestampLastStatusUpdate;

                    String mqMonitorAgentName = mqMonitorAgent.getAgentName();

                    if (elapsedTime >= SLEEP_INTERVAL_SIGNALLING_MQMONITOR_AGENTS) {
                        if (logger.isDebugEnabled(handshakeModule)) {
                            logger.debug(handshakeModule, "Message has to be sent to MQMonitor agent " + mqMonitorAgentName
                                    + " since the last handshake message was received " + elapsedTime
                                    + " milliseconds back from this MQMonitor agent. That is greater than the heartbeat interval "
                                    + SLEEP_INTERVAL_SIGNALLING_MQMONITOR_AGENTS + " milliseconds for message update.");
                        }

                        //Mark this mqmonitor agent as not monitored
                        mqMonitorAgents.setMQMonitorAgentStatus(mqMonitorAgentName, false);

                        //Since the received time in the interval is greater then the interval,
                        //Setting the all queue manager monitored flag to false..
                        logger.warn(handshakeModule, "Setting ALLMQMONITOR flag to False since heartbeat message from MQMonitor client: "
                                + mqMonitorAgentName + " not received within " + SLEEP_INTERVAL_SIGNALLING_MQMONITOR_AGENTS + " millisecond interval.");

                        // Any single stale agent clears the flag for everything. Fresh agents are
                        // left alone.
                        mqMonitorAgents.setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);

                        Object message = packet.createMessageForMQMonitorAgent(mqMonitorAgentName);

                        if (logger.isDebugEnabled(handshakeModule)) {
                            logger.debug(handshakeModule, "Sending handshake message to " + mqMonitorAgentName + " with its own agentname: "
                                    + agentName);
                        }

                        // PutMEssageOptions
                        Object pmo = Reflection.getPMO();

                        boolean msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);

                        if (msgSentFlag) {
                            if (logger.isDebugEnabled(handshakeModule)) {
                                logger.debug(handshakeModule, "After Sending handshake message to " + mqMonitorAgentName
                                        + " with its own agentname: " + agentName);
                            }
                        } else {
                            logger.warn(handshakeModule, "Failed to send handshake message to " + mqMonitorAgentName
                                    + " with its own agentname: " + agentName);
                        }
                    } else { //else of the if block check - elapsedTime >= heartbeat interval
                        //Show in the log.
                        if (logger.isDebugEnabled(handshakeModule)) {
                            logger.debug(handshakeModule, "Message not to be sent to MQMonitor agent " + mqMonitorAgentName
                                    + " since the last handshake message was received " + elapsedTime
                                    + " milliseconds back from this MQMonitor agent. That is less than the heartbeat interval "
                                    + SLEEP_INTERVAL_SIGNALLING_MQMONITOR_AGENTS + " milliseconds for message update.");
                        }

                    }//EOF - if HeartBeat interval passed Check
                }//EOF - for loop of MQMonitor agents
            } catch (Exception mqe) {

                logger.warn(handshakeModule, "Problem in sending handshake message to queue: " + queuename + ". ");
                if (logger.isDebugEnabled(handshakeModule)) {
                    logger.debug(mqe);
                }

                return false; //Signifies something is wrong with the connection..
            }//EOF - try - catch Write Message to MQMonitor Agents

        } else { //else of array null or contains zero entries.
            //Show in the log.

            logger
                    .warn(
                            handshakeModule,
                            "\n***********************************************\n"
                                    + "No MQMonitor agent configured for property: "
                                    + "introscope.agent.mq.mqmonitor.mqagent.id.list"
                                    + ". That is there is no MQMonitor agent configured in the System. Ensure that if any MQMonitor agent is running in the system "
                                    + " then provide that agent's name to this property.  This property will be read and reloaded at interval of "
                                    + HANDSHAKE_PROPERTIES_REALOAD_INTERVAL + " milliseconds." + "\n***********************************************");
        }
        //EOF - else block, that is, if there are any MQMonitor agents

        return true;
    }


    /**
     * Writes the keep alive message, carrying this agent's own agentname,
     * to all the MQMonitor agents.
     * @return false if writing to the queue failed, true otherwise
     */
    private boolean writeKeepAliveMessageToMQMonitorAgents() {

        HandshakeMQMonitorAgent mqMonitorAgentArray[] = mqMonitorAgents.getMQMonitorAgentsArray();

        if (mqMonitorAgentArray != null && mqMonitorAgentArray.length > 0) {

            try {
                for (int i = 0; i < mqMonitorAgentArray.length; i++) {
                    HandshakeMQMonitorAgent mqMonitorAgent = mqMonitorAgentArray[i];

                    String mqMonitorAgentName = mqMonitorAgent.getAgentName();

                    if (logger.isDebugEnabled(handshakeModule)) {
                        logger.debug(handshakeModule, "Sending MQClient agent heartbeat message to MQMonitor agent " + mqMonitorAgentName);
                    }
                    Object message = packet.createMessageForMQMonitorAgent(mqMonitorAgentName);

                    // PutMEssageOptions
                    Object pmo = Reflection.getPMO();

                    if (logger.isDebugEnabled(handshakeModule)) {
                        logger.debug(handshakeModule, "Sending handshake message to " + mqMonitorAgentName + " with its own agentname: "
                                + agentName);
                    }
                    // writeQueue is the static handle, which may have been replaced by another
                    // createQueueHandle call.
                    boolean msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);

                    if (msgSentFlag) {
                        if (logger.isDebugEnabled(handshakeModule)) {
                            logger.debug(handshakeModule, "After Sending handshake message to " + mqMonitorAgentName
                                    + " with its own agentname: " + agentName);
                        }
                    } else {
                        logger.warn(handshakeModule, "Failed to send handshake message to " + mqMonitorAgentName
                                + " with its own agentname: " + agentName);
                    }

                }// EOF - FOR Array Loop
            } catch (Exception mqe) {

                logger.warn(handshakeModule, "Problem in writing to queue: " + queuename + " for handshake. " + mqe.getMessage());
                if (logger.isDebugEnabled(handshakeModule)) {
                    logger.debug(mqe);
                }

                return false;
            } //EOF -catch mqe
        } // EOF - if
        else {
            if (logger.isDebugEnabled(handshakeModule)) {
                logger.debug(handshakeModule, "No MQClient agent yet registered to me - agent: " + agentName
                        + ". So not sending message to any MQClient agent");
            }
        }
        return true;
    }

    public static Object getWriteQueue() {
        return writeQueue;
    }
}
