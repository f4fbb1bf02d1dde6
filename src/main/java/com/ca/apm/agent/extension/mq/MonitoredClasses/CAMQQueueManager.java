/*
 * Handles traced calls made directly on a queue manager, so host and name are looked up on the
 * invoked object itself. Queue name and destination type instead come from the call's arguments.
 * Which argument is used depends on the argument count and on the runtime type of the first
 * argument. Dynamic queue names are replaced by a common label. Failures are logged as warnings,
 * and the inherited field's earlier value is returned.
 */
package com.ca.apm.agent.extension.mq.MonitoredClasses;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.utils.CAMQUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueManagerUtils;
import com.ca.apm.agent.extension.mq.utils.CAQueueUtils;
import com.ca.apm.agent.extension.mq.utils.QueueVO;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class CAMQQueueManager extends PlaceHolder {
	
	 private static IModuleFeedbackChannel logger	= MQPPLog.getLogger();
	 
	 //Returns the host name
	@Override
	public String getHostName(InvocationData invocationdata) {

		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// The invoked object is the queue manager itself, so no field read precedes the
			// property lookup.
			hostname = CAMQUtils.getPropertyMQQueueManager(mqObject,"hostname");
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(), "CAMQQueueManager:getHostName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule()))
		{
			logger.debug(MQPPLog.getModule(),"CAMQQueueManager:getHostName:Host Name: "+hostname);
		}
		
		return hostname;
	}
	
	@Override
	public String getQueueManagerName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();

		try{	
			
			qmname = CAQueueManagerUtils.getQMName(mqObject);
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(), "CAMQQueueManager:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}

		if(logger.isDebugEnabled(MQPPLog.getModule()))
		{
			logger.debug(MQPPLog.getModule(),"CAMQQueueManager:getQueueManagerName:Queue Manager Name: "+qmname);
		}
		
		return qmname;	
		
	}
	
	@Override
	public String getQueueName(InvocationData invocationdata){
		
		Object mqObject = invocationdata.getInvocationObject();
		
		try{
			
			// With up to five arguments, a String first argument is the queue name itself, so
			// ("Q1", 8) gives "Q1". An Integer first argument is followed by the name, so (1,
			// "T1", ...) gives "T1". More than five arguments always take the second one. A null
			// first argument throws at getClass and is caught below.
			if(invocationdata.getInvocationParameterCount() <= 5)
			{
				if((invocationdata.getInvocationParameterAsObject(0)).getClass().getName().equals("java.lang.String"))
				{
					queuename = (String) invocationdata.getInvocationParameterAsObject(0);
				}
				else if((invocationdata.getInvocationParameterAsObject(0)).getClass().getName().equals("java.lang.Integer"))
				{
					queuename = (String) invocationdata.getInvocationParameterAsObject(1);
				}	
			}
			else if(invocationdata.getInvocationParameterCount() > 5){
				queuename = (String) invocationdata.getInvocationParameterAsObject(1);
			}	
			
			//Dynamic queues are reported under one common name
			if(queuename != null && queuename.trim().length() != 0 && CAQueueUtils.isDynamicQueue(mqObject,queuename))
			{
				// The test before this line also skips blank names, so an empty argument is
				// returned as it is and never reaches isDynamicQueue.
				queuename = "Dynamic Queues";
			}
			
			
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(), "CAMQQueueManager:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
		
		if(logger.isDebugEnabled(MQPPLog.getModule()))
		{
			logger.debug(MQPPLog.getModule(), "CAMQQueueManager:getQueueName:Queue Name: "+queuename);
		}
		
		return queuename;
		
	}

	
	@Override
	public  String getDestinationType(InvocationData invocationdata){
		
		try{

			Integer destType=0;
			 
			 // Exactly two arguments map to "Queues" without being inspected. With zero or one
			 // argument nothing is assigned, and the previous value is returned.
			 if(invocationdata.getInvocationParameterCount() == 2)
			 {
				 destinationObjectType = "Queues";
			 }
			 else if(invocationdata.getInvocationParameterCount() >= 3)
			 {
				 // With three or more arguments, an Integer first argument is a destination type
				 // code checked against the QueueVO constants. A code matching neither leaves the
				 // field unchanged, and any non-Integer first argument falls back to "Queues".
				 if((invocationdata.getInvocationParameterAsObject(0)).getClass().getName().equals("java.lang.Integer"))
				 {
					 destType = (Integer) invocationdata.getInvocationParameterAsObject(0);
					if(destType == QueueVO.QUEUETYPE_PREDEFINED)
					{
						destinationObjectType="Queues";
					}
					else if(destType == QueueVO.TOPIC_DEF_TYPE)
					{
						destinationObjectType="Topics";
					}
				 }
				 else
				 {
					 destinationObjectType ="Queues";
				 }
			 }
						
		}catch(Exception e){
			logger.warn(MQPPLog.getModule(),"CAMQQueueManager:getQueueManagerName:Exception: "+e.getMessage());
			logger.debug(e);
		}
	
		if(logger.isDebugEnabled(MQPPLog.getModule()))
		{
			logger.info(MQPPLog.getModule(),"CAMQQueueManager:getDestinationType:Destination Type: "+destinationObjectType);			
		}
		
		return destinationObjectType;
	
	}
	
}
