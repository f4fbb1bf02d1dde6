/*
 * Starts the MQ agent service by initializing trace properties and then waiting until the agent
 * has a server connection manager. It then registers one connection observer that counts
 * transaction trace filters added and removed by the server. When the last counted filter is
 * removed, it clears the objects held by MQTransactionTracerUtil. The start call blocks its thread
 * until the connection manager is available.
 */
package com.ca.apm.agent.extension.mq.service;

import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.enterprise.IServerConnectionObserver;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.Map;

public class MQAgentService implements IAgentService
{

	  public static final Module          MQServiceModule     = new Module("MQAgentService");
	  public static final String          MQServiceModuleName = MQServiceModule.getName();
	  private static IModuleFeedbackChannel logger = MQPPLog.getLogger();
	  
	  /**
	   * Number of currently added transaction trace filters; it is only changed inside the
	   * observer's synchronized methods.
	   */
	  private volatile static int count = 0;

	  public int IAgentService_getServiceVersion()
	  {
	    return 2;
	  }

	  public void IAgentService_startService(IAgent agent, Map map) throws Exception
	  {
		    logger.info(MQServiceModule, "MQAgentService: Trying for IAgent_getIsengardServerConnection()");
		    IsengardServerConnectionManager iscmgr = null;
		    
		    TraceProperties.init(agent);
		    
		    // Polls with no retry limit, so an agent that never gets a connection keeps this
		    // method waiting; an InterruptedException from the sleep leaves the method as its
		    // declared Exception.
		    while (true)
		    {
		       iscmgr = agent.IAgent_getIsengardServerConnection();

		      if (iscmgr != null)
		      {
		        logger.info("MQAgentService: Got IAgent_getIsengardServerConnection() successfully");

		        if (iscmgr != null) {
		          iscmgr.addConnectionObserver(new IServerConnectionObserver()
		          {
		            public void serverConnected()
		            {
		            }

		            public void serverDisconnected()
		            {
		              logger.info("Call serverDisconnected()");
		            }

		            public void serverConnectionCycleFailed(int failureCode)
		            {
		            }
		            
		            public synchronized void agentControlAddTTFilter(ITransactionTraceFilter filter) {
		            	// Both branches add one, for example 0 becomes 1 and 2 becomes 3.
		            	if(MQAgentService.count == 0){
		            		MQAgentService.count = 1;
		            	}else{
		            		MQAgentService.count++;
		            	}
		            }
		            
		            public synchronized void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
		            	// Removing the last filter (count 1) clears the tracer objects and resets
		            	// to 0; at 0 nothing changes, so the count never goes negative; 3 becomes
		            	// 2.
		            	if(MQAgentService.count == 1) {
		            		MQTransactionTracerUtil.clearAllObjects();
		            		MQAgentService.count = 0;
		            	}else if(MQAgentService.count == 0) {//Nothing to do.
		            		
		            	}else {
		            		MQAgentService.count--;
		            	}
		            }
					@Override
					public void agentControlSetReportingState(boolean reporting) {
					}

					@Override
					public void agentControlStartReportingMetric(AgentMetric metric) {
					}

					@Override
					public void agentControlStopReportingMetric(AgentMetric metric) {
					}
		          });
		        }
		        // Leaving here registers the observer once per start call.
		        break;
		      }

		      logger.debug("MQAgentService: IAgent_getIsengardServerConnection() returns null. Going to sleep for 15 sec before retrying for connection. It is important for MQAgentService to get register.");

		      Thread.sleep(15 * 1000);
		    }
	  }
}
