/*
 * Builds and caches one QMVO per queue manager object. The name comes from CAQueueManagerUtils,
 * and host, port, channel and CCSID come from properties read through CAMQUtils. getQMVO checks
 * the shared map first and builds a QMVO only on a miss, outside any lock, then checks the map
 * again before storing. The builder replaces loopback host names with the local host name and
 * parses port and CCSID. Each failed property is logged rather than thrown, so a QMVO is still
 * returned with that field unset or defaulted.
 */
package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caches one QMVO per queue manager object. The map holds its keys weakly, so an entry goes with
 * its queue manager.
 */
public final class QMRepository implements MQClassConstants{

	private static final String CLASS_NAME = "QMRepository.";
	private static Map<Object, QMVO> qmVOsMap = Collections.synchronizedMap(new WeakHashMap<Object, QMVO>());
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	public static QMVO getQMVO(Object qmObj){
		QMVO qmvo = null;

		if (qmObj != null) {
			qmvo = qmVOsMap.get(qmObj);
			// The build below runs without a lock, so two threads that miss at the same time may
			// each build a QMVO.
			if (qmvo == null) {
				qmvo = createQMVO(qmObj);
				if (qmvo != null) {
					// in case some other thread set a QMVO meanwhile
					QMVO qmvo1 = qmVOsMap.get(qmObj);
					// Only the first stored instance is kept. A thread that finds one already
					// stored returns it and discards its own.
					if (qmvo1 == null) {
						qmVOsMap.put(qmObj, qmvo);
					} else {
						qmvo = qmvo1;
					}
				}
			}
		}
		return qmvo;
	}

	private static QMVO createQMVO(Object qmgrObject){

		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),CLASS_NAME+"createQMVO(qmgrObject) entry");
		}

		QMVO qmvo = new QMVO();

		String qmName = CAQueueManagerUtils.getQMName(qmgrObject);
		// A null or empty name leaves the QMVO's name unset.
		if( qmName != null && qmName.length() != 0)
			qmvo.setQMName(qmName);

		StringBuffer hostName = new StringBuffer();
		StringBuffer port = new StringBuffer();

		// The two buffers act as out-parameters. A null property is appended as the text null.
		getHostNameAndPort(qmgrObject, hostName, port);

		qmvo.setHostName(resolveLocalHost(hostName.toString()));

		try {
			// Port text 1414 becomes 1414. An empty buffer throws NumberFormatException, which is
			// caught, so the port stays unset.
			qmvo.setPort(new Integer(port.toString()));
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(),"QMRepository:createQMVO unable to set port");
		}

		String channelName = getChannel(qmgrObject);
		if(channelName != null && channelName.length() != 0)
			qmvo.setChannelName(channelName);

		// The CCSID is -1 when it is absent, blank or unparseable.
		qmvo.setCcsid(getCCSID(qmgrObject));

		return qmvo;
	}

	private static void getHostNameAndPort(Object qmgrObj, StringBuffer hostName, StringBuffer port){
		
		try{
			// If the hostname read throws, the port is never appended and stays empty. A failure
			// on the port read keeps the host already appended.
			hostName.append(CAMQUtils.getPropertyMQQueueManager(qmgrObj, "hostname"));
			port.append(CAMQUtils.getPropertyMQQueueManager(qmgrObj, "port"));
		}
		
		catch(Exception e){
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getHostName(Object) ",e);
		}
	}

	// Replaces a loopback host name with the local machine's host name
       private static String resolveLocalHost(String hostName){

              String resolvedHostName = null;

              // The trimmed value is assigned back to hostName, so the comparisons below see no
              // surrounding spaces.
              if(hostName==null || (hostName=hostName.trim()).length()==0)
                     resolvedHostName = "UnknownHost";
              else {
                     if (hostName.equals("localhost") || hostName.equals("127.0.0.1")) {

                           InetAddress addr = null;

                           try {
                                  addr = InetAddress.getLocalHost();
                                  if (addr != null) {
                                         resolvedHostName = addr.getHostName().trim();
                                  }

                           } catch (UnknownHostException e) {
                                  logger.error(MQPPLog.getModule(), "QMRepository:resolveLocalHost:Exception: " + e.getMessage());

                                  if (logger.isDebugEnabled(MQPPLog.getModule()))
                                         logger.debug(e);

                           }
                     } else
                            resolvedHostName = hostName.trim();

              }
              return resolvedHostName;
       }


	/**
	 * This returns an empty string on failure, and a null property passes through as null.
	 */
	private static String getChannel(Object qmgrObj){
		String channel = "";
		 try {
				channel = CAMQUtils.getPropertyMQQueueManager(qmgrObj, "channel");
			} catch (Exception e) {
				logger.warn(MQPPLog.getModule(),CLASS_NAME+"getChannel(qmgrObj)", e);
			}
			return channel;
	}

	private static int getCCSID(Object qmgrObj){

		int ccsid = -1;
		try {
			String ccsidValue = CAMQUtils.getPropertyMQQueueManager(qmgrObj, "CCSID");
			if(ccsidValue != null && ccsidValue.trim().length() != 0){
				// parseInt gets the untrimmed text. "819" gives 819, but " 819" throws, is caught,
				// and leaves -1.
				ccsid = Integer.parseInt(ccsidValue);
			}
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(),CLASS_NAME+"getCCSID(qmgrObj)", e);
		}
		return ccsid;

	}

	

}
