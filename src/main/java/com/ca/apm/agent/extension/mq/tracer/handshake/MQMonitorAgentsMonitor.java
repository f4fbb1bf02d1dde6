package com.ca.apm.agent.extension.mq.tracer.handshake;

import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that tracks, per configured MQMonitor agent name, whether that agent
 * reports all its queue managers as monitored, and folds those reports into one allMQMonitored
 * flag that drives the activity report metric.
 */
public final class MQMonitorAgentsMonitor implements HandshakeConstants {
	private IModuleFeedbackChannel logger = null;
	private HashMap<String, HandshakeMQMonitorAgent> mqMonitorAgentNamesMap = null;

	private static MQMonitorAgentsMonitor mqMonitorAgentsHolder = null;
	private boolean allMQMonitored = false;
	private static boolean no_mqMonitorAgent_configured = true;
	private Collection<HandshakeMQMonitorAgent> mqMonitorAgentObjCollection = null;
	private static ActivityReportMetric arMetric = null;

	/**
	 * private cons
	 * 
	 * @param logger
	 */
	private MQMonitorAgentsMonitor(final IModuleFeedbackChannel logger) {
		this.mqMonitorAgentNamesMap = new HashMap<String, HandshakeMQMonitorAgent>();

		this.logger = logger;
		// The metric holder is static but is assigned from this constructor, so setAllMQMonitored
		// must not run before getInstance has built the instance.
		arMetric = ActivityReportMetric.getInstance();
	}

	/**
	 * The feedback channel is used only on the first call; later callers get the existing instance
	 * with its original logger.
	 */
	public static synchronized MQMonitorAgentsMonitor getInstance(final IModuleFeedbackChannel feedback) {
		if (mqMonitorAgentsHolder == null) {
			mqMonitorAgentsHolder = new MQMonitorAgentsMonitor(feedback);
		}
		return mqMonitorAgentsHolder;
	}

	/*
	 * Check in my statusMap if I am aware of this MQMonitor agent.
	 * 
	 * If it is available then ignore. If not then it means that I have changed the list.Add
	 * that in my status map.
	 * 
	 * remove the extra entries in my map.
	 */
	public synchronized void checkMQMonitorAgentList(Set<String> mqMonitorNames) {
		List<String> mqMonitorAgentNames = null;
		if ((mqMonitorNames != null) && (mqMonitorNames.size() > 0)) {
			HashMap<String, HandshakeMQMonitorAgent> m = new HashMap<String, HandshakeMQMonitorAgent>();
			mqMonitorAgentNames = new ArrayList<String>(mqMonitorNames);

			for (int i = 0; i < mqMonitorAgentNames.size(); i++) {
				String agentName = mqMonitorAgentNames.get(i);
				HandshakeMQMonitorAgent agentObj = null;

				if (this.mqMonitorAgentNamesMap == null) {
					this.mqMonitorAgentNamesMap = new HashMap<String, HandshakeMQMonitorAgent>();
				}

				agentObj = mqMonitorAgentNamesMap.get(agentName);
				if (agentObj == null) {
					// add the MQMonitor agent with status as false
					agentObj = new HandshakeMQMonitorAgent(agentName);
					agentObj.setAllQMMonitoredFlag(false);
				}
				m.put(agentName, agentObj);
			}
			mqMonitorAgentNamesMap = m;
			mqMonitorAgentObjCollection = mqMonitorAgentNamesMap.values();
			// The static flag still says "not configured" only when the previous list was empty or
			// unset, so waiting threads on the notifier lock are woken just on that transition.
			if (isMQMonitorAgentNamesEmpty()) {
				// This means that My list of MQMonitor was unspecified. But Now I see a new list.
				// If the property have MQMonitor agent list then release the main thread.
				synchronized (HandshakeNotifier.LOCKOBJECT) {
					setMQMonitorAgentNamesEmpty(false);
					HandshakeNotifier.LOCKOBJECT.notifyAll();
				}
			} else {
				setMQMonitorAgentNamesEmpty(false);
			}
		} else {
			logger.warn(handshakeModule,
					"\n***********************************************\n"
							+ "No MQMonitor agent configured for property: " + "introscope.agent.mq.mqmonitor.mqagent.id.list"
							+ " in . All MQMonitor agents name are required to prevent pilling up of Activity report in case they are not consumed by running MQMonitor agent(s). No value here means that all MQMonitors will always be able to consume activity reports and thus no need for handshake. Keep trace always on. Recommendation: For better control on MQ transaction trace provide MQMonitor(s) "
							+ "introscope.agent.mq.handshake.mqagent.id" + " value. This property will be read and reloaded at interval of " + HANDSHAKE_PROPERTIES_REALOAD_INTERVAL + " milliseconds." 
									+ "\n***********************************************");

			setMQMonitorAgentNamesEmpty(true);
			logger.info(handshakeModule, "Setting the ALLMQMONITOR flag to True ");
			setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET);
		}
		// no configured agents: drop the map and collection
		if ((mqMonitorAgentNames == null) || (mqMonitorAgentNames.size() <= 0)) {
			mqMonitorAgentNamesMap = null;
			mqMonitorAgentObjCollection = null;
		}
	}

	/**
	 * Updates the status of an MQMonitor agent from the status message received in the
	 * handshake queue.
	 * 
	 * @param agentName
	 * @param statusMsg
	 */
	public synchronized void setMQMonitorAgentStatus(String agentName, String statusMsg) {
		setMQMonitorAgentStatus(agentName, getBooleanEquivalent(statusMsg));
	}

	/**
	 * Messages from names outside the current list are ignored. A repeat of the same status only
	 * refreshes the agent's timestamp.
	 */
	public synchronized void setMQMonitorAgentStatus(String agentName, boolean newStatusFlag) {
        if(this.mqMonitorAgentNamesMap != null) {
        	HandshakeMQMonitorAgent agentObj = this.mqMonitorAgentNamesMap.get(agentName);
    		if(agentObj != null){
    			if(newStatusFlag != agentObj.isAllQMMonitored()){
    				// There is change in the status
    				if(logger.isDebugEnabled(handshakeModule)){
    					logger.debug(handshakeModule, "Status of MQMonitor agent: " + agentObj.getAgentName() + 
        						" was "+  agentObj.isAllQMMonitored() + " and new status is " +  newStatusFlag + ". So updating the status of MQMonitor agent " + agentObj.getAgentName() +  " in the list.");
    				}
    				agentObj.setAllQMMonitoredFlagAndTimestamp(newStatusFlag);

    				// put it back in the collection
    				mqMonitorAgentNamesMap.put(agentName, agentObj);
    				// values() is a live view of the map, but it is reassigned here so the
    				// collection always follows the current map.
    				mqMonitorAgentObjCollection = mqMonitorAgentNamesMap.values();
    				
    				// compute the new status
    				computeAllQMMonitoredFlag(agentObj);
    				
    			} else {
    				if(logger.isDebugEnabled(handshakeModule)){
        				logger.debug(handshakeModule, "Status of MQMonitor agent: " + agentObj.getAgentName() + 
        						" was "+  agentObj.isAllQMMonitored() + " and new status is " +  newStatusFlag + ". Since there is no change in status of MQMonitor agent " + agentObj.getAgentName() + 
    							" hence no point in changing the status in the list.");
    				}
    				// Set the timestamp
    				agentObj.setTimestamp(System.currentTimeMillis());
    			}

    		} else {
    			if(logger.isDebugEnabled(handshakeModule)){
    				logger.debug(handshakeModule, "Skipping the handshake message received from a  MQMonitor agent: " + agentName + " since this is no more in the my list of MQMonitor agents.");
    			}
    		}
        } else {
        	if(logger.isDebugEnabled(handshakeModule)){
				logger.debug(handshakeModule, "Skipping the handshake message received from a  MQMonitor agent: " + agentName + " since this is no more in the my list of MQMonitor agents.");
			}
        }
	}

	/**
	 * Incremental update from one agent's change. A false report can clear the overall flag at
	 * once, but setting it back to true needs every agent to be true.
	 */
	private void computeAllQMMonitoredFlag(HandshakeMQMonitorAgent agentObj){
		boolean isAllQMMonitored = agentObj.isAllQMMonitored();
		if (allMQMonitored != isAllQMMonitored) {
			if (allMQMonitored) {
				if (!isAllQMMonitored) {
					// change the status and print the message
					setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);
					if(logger.isDebugEnabled(handshakeModule)){
						logger.debug(handshakeModule, "Setting ALLMQMONITOR flag to False ");
					}
				}
			} else {
				// current status is false. check if all MQMonitor's are having a true and then
				// modify the status
				final boolean allMQMonitoredNow = areAllQMsGettingMonitored();
				if (allMQMonitoredNow) {
					setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING);
					if(logger.isDebugEnabled(handshakeModule)){
						logger.debug(handshakeModule, "Setting ALLMQMONITOR flag to True ");
					}
				} else {
					if(logger.isDebugEnabled(handshakeModule)){
						logger.debug(handshakeModule, "All MQMonitor Agent status is not True");
					}
				}
			}
		}
	}
	/**
	 * Full recompute. No agents at all means no handshake list, so the overall flag is true with
	 * the "list not set" status.
	 */
	public synchronized void computeAllQMMonitoredFlag(){
		final HandshakeMQMonitorAgent[] agentObjs = getMQMonitorAgentsArray();
		if((agentObjs != null) && (agentObjs.length > 0)){
			// iterate over the collection to see which MQ are being monitored
			for(int i = 0; i < agentObjs.length; i++){
				final HandshakeMQMonitorAgent agentObj = agentObjs[i];
				final boolean isAllQMMonitored = agentObj.isAllQMMonitored();
				if(!isAllQMMonitored){
					// change the status and print the message
					setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);
					return;
				}
			}
			setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING);
			return;
		}
		setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET);
	}
	
	/**
	 * Returns a snapshot array so callers can iterate without holding the monitor. Returns null
	 * rather than an empty array when there are no agents.
	 */
	public synchronized HandshakeMQMonitorAgent[] getMQMonitorAgentsArray(){
		if((mqMonitorAgentObjCollection != null) && (mqMonitorAgentObjCollection.size() > 0)){
			final int size = mqMonitorAgentObjCollection.size();
			return mqMonitorAgentObjCollection.toArray(new HandshakeMQMonitorAgent[size]);
		}
		return null;
	}
	
	public boolean isAllMQMonitored() {
		return allMQMonitored;
	}

	/**
	 * Metric value 0 means all monitored and 1 means not all monitored. The status message is
	 * passed through with it.
	 */
	public synchronized void setAllMQMonitored(final boolean allQMMonitored, final String statusMessage) {
		this.allMQMonitored = allQMMonitored;
		if (allMQMonitored) {
			arMetric.setMetric(0, statusMessage);
		} else {
			arMetric.setMetric(1, statusMessage);
		}
	}

	/**
	 * Returns true if status message is ALL_QM_MONITORED.
	 * 
	 * @param statusMsg
	 * @return
	 */
	private boolean getBooleanEquivalent(String statusMsg) {
		if (statusMsg != null) {
			if ("ALL_QM_MONITORED".equals(statusMsg)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether every known MQMonitor agent reports that all its queue managers are
	 * monitored.
	 * 
	 * @return true if all MQMonitor agents are having status true, false if any is not or
	 *         there are no agents.
	 */
	private boolean areAllQMsGettingMonitored() {
		HandshakeMQMonitorAgent[] mqMonitorAgentsArray = getMQMonitorAgentsArray();
		if (mqMonitorAgentsArray != null) {
			for (int i = 0; i < mqMonitorAgentsArray.length; i++) {
				HandshakeMQMonitorAgent agentObj = mqMonitorAgentsArray[i];
				if (!agentObj.isAllQMMonitored()) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMQMonitorAgentNamesEmpty() {
		return no_mqMonitorAgent_configured;
	}

	/**
	 * Static and unsynchronized; true means no MQMonitor names are configured.
	 */
	public static void setMQMonitorAgentNamesEmpty(boolean flag) {
		no_mqMonitorAgent_configured = flag;
	}

}
