/*
 * Traces a completed MQ get. After the traced call returns, it takes the message from the first
 * invocation parameter and clears either feedback marker value when SYSVIEW tracing is on. It then
 * records the message and correlation IDs with the agent, so this consumer can be linked to the
 * put that produced the message. Gets on the handshake read queue, gets on excluded queues, and
 * gets that ended with reason code 2033 are skipped. The start hook only logs and the metric hooks
 * are empty or return null, so all the work happens in ITracer_finishTrace, and any exception
 * there is logged as a warning.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerConstants;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.ca.apm.agent.extension.mq.tracer.handshake.HandshakeReader;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class MQGetTransactionTracer extends ASingleMetricTracerFactory
									implements MQTransactionTracerConstants{
	private IModuleFeedbackChannel logger = MQPPLog.getLogger();
	public static final Module kModule = new Module("MQGetTransactionTracer");
	
	public MQGetTransactionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);	
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String name) {
		// No accumulator is built; like getRepository, this tracer keeps no metric of its own.
		return null;
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if(logger.isDebugEnabled(kModule)) {logger.debug(kModule,"Inside ITracer_startTrace");}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if(logger.isDebugEnabled(kModule)) {logger.debug(kModule,"Inside ITracer_finishTrace");}
		try{
			boolean traceOn = true;
			
			// Read in finishTrace, after the get has returned, so the message fields reflect the
			// completed call.
			Object mqMessage = data.getInvocationParameterAsObject(0);
			
			// With SYSVIEW tracing on, either marker feedback value is reset to 0 after the call;
			// the put tracer writes 99990001 before a put and resets it the same way.
			if(TraceProperties.shouldTraceMQSYSVIEW()){
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				if (feedback == 99990001 || feedback == 99990000)
					MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);
			}
			
			if(traceOn){
				Object object = data.getInvocationObject();
				Object handShakeQueue = HandshakeReader.getReadQueue();
				// Reference comparison: gets made on the queue object that HandshakeReader reads
				// from are not correlated.
				if(object != handShakeQueue){
					String queueName = MQTransactionTracerUtil.getQueueName(object);
					String queueManagerName = MQTransactionTracerUtil.getQueueManagerName(object);
		
					boolean isExclude = MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName);
					if( !isExclude ){
						// 2033: no message was available, nothing to correlate
						int reasonCode = MQTransactionTracerUtil.getMQReasonCode(object);
						if(reasonCode == 2033)
							return;
						// get the correlationID and messageID
						String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
						String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
						
						// Adds the queue name as a custom correlation parameter on the invocation,
						// then passes both IDs with this agent to addToCorrelation.
						MQTransactionTracerUtil.addCustomMQCorrelationParameter(mqMessage, data, queueName);
						MQTransactionTracerUtil.addToCorrelation(this.getAgent(), messageID, correlationID, data);			
					}else {
						if(logger.isDebugEnabled(kModule))
							logger.debug(kModule, new StringBuilder(String.valueOf(queueName)).append(" is in exclude list to avoid mq tracing").toString());
					}
				}else{
					if(logger.isDebugEnabled(kModule)){logger.debug(kModule,"Invocation object is Handshake queue, no MQ correlated transaction trace");}
				}
			}
		}catch(Exception e){
			// Any exception is logged with its message and swallowed, so it does not reach the
			// traced get.
			logger.warn(kModule, e.getMessage(), e);
		}
	}

	@Override
	protected void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ISingleMetricHolder metricHolder) {
		
	}

	@Override
	protected void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ISingleMetricHolder metricHolder) {
		
	}

	@Override
	protected IRepository getRepository(InvocationData data,
			ISharedMetricHolder sharedMetricHolder) {
		return null;
	}

}
