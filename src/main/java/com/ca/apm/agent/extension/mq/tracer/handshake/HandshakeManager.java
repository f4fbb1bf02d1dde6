package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * HandshakeManager is the entry point for MQ related handshaking. This is responsible for reading and writing
 * HandshakePacket over the handshake queue defined in MQMonitor.properties.
 * 
 * @see HandshakeWriter
 * @see HandshakeReader
 * @see HandshakePacket
 * 
 */
public final class HandshakeManager implements HandshakeConstants {

	private IModuleFeedbackChannel logger = null;
	private String agentName = null;
	private HandshakeReader reader = null;
	private HandshakeWriter writer = null;
	private ActivityReportMetric arMetric = null;

	/**
	 * Created lazily by getInstance; only one exists per class loader.
	 */
	private static HandshakeManager hm = null; // static object of this class, only 1 at the Agent level.

	/**
	 * Private constructor used to instantiate this class.
	 */
	private HandshakeManager() {
		arMetric = ActivityReportMetric.getInstance();
		logger = MQPPLog.getLogger();
		logger.debug(handshakeModule, "Inside HandshakeManager constructor");
		agentName = TraceProperties.handshakeMqAgentIdMorphedvalue;
		writer = HandshakeWriter.getInstance(agentName, "MQAgentsHandshakeWriterThread", logger);
		reader = new HandshakeReader(agentName, "MQAgentsHandshakeReaderThread", logger);
	}

	/**
	 * Returns the static instance of this class.
	 * 
	 * @return HandshakeManager returns the instance of this class.
	 */
	public static synchronized HandshakeManager getInstance() {
		if (hm == null) {
			hm = new HandshakeManager();

			Thread handshakeThread = new Thread() {
				public void run() {
					hm.execute();
				}
			};
			handshakeThread.start();
		}
		return hm;
	}

	/**
	 * This method starts the handshake writer and reader if a valid MQ agent id is configured.
	 * 
	 */
	private void execute() {
		if (TraceProperties.isValidMQAgentId) {
			logger.info(handshakeModule, "Agent name is : " + agentName);
			writer.start();
			reader.start();
		} else {
			// Not only writer or reader to start. Flag *ALLMQMONITORED* should also always remain FALSE as well;
			// so let us check the same in MQMonitorAgentsMonitor.
			if (!MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored())
			{
				arMetric.setMetric(1,ActivityReportMetric.VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET);
				logger.warn(handshakeModule, "********************************************* introscope.agent.mq.handshake.mqagent.id value is not provided. This is mandatory property for MQ trace  for conditional MQ trace. Not connecting to handshake queue. the ALLMQMONITOR flag will remain FALSE. To use this, provide the valid value and restart this Agent. *********************************************");
				logger.info(handshakeModule, "The ALLMQMONITOR flag will remain FALSE.");
			}
		}
	}

	/**
	 * main method.
	 * 
	 */
	public static void main(String[] args) {
		try {
			Thread.sleep(100000 * 60);
		} catch (InterruptedException e) {
			// Do not log the exception.
		}
	}

}
