/*
 * Checks that MQAgentService reports service version 2, and that starting it applies the profile's
 * cross-process tracing switch to TraceProperties. It then checks that removing transaction-trace
 * filters from the agent's server connection manager clears MQTransactionTracerUtil's static
 * distributionListObjects map only when the last added filter is removed.
 */
package com.ca.apm.agent.extension.mq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.tracer.MQDistributionListVO;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

public class MQAgentServiceTest {

	@Test
	public void startRegistersSettingsAndLastFilterRemovalClearsCachedObjects() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.crossprocesstracing.enabled", "true");
		Agent agent = new Agent(profile);

		MQAgentService service = new MQAgentService();
		// The version is read before the service starts.
		assertEquals(2, service.IAgentService_getServiceVersion());
		service.IAgentService_startService(agent, new HashMap<Object, Object>());
		// Only the profile passed to the agent enables this, so the check shows that the setting
		// is applied when the service starts.
		assertTrue(TraceProperties.shouldTraceMQCPT());

		IsengardServerConnectionManager connection = agent.getServerConnectionManager();
		// Two distinct anonymous filters; the empty bodies compile because the interface leaves no
		// method to implement.
		ITransactionTraceFilter first = new ITransactionTraceFilter() {
		};
		ITransactionTraceFilter second = new ITransactionTraceFilter() {
		};
		// A removal with no filter added leaves the count at zero.
		connection.removeTransactionTraceFilter(first);
		// The entry is added after the unmatched removal, so the later assertions show what the
		// filter count does.
		MQTransactionTracerUtil.distributionListObjects.put(new Object(), new MQDistributionListVO());
		connection.addTransactionTraceFilter(first);
		connection.addTransactionTraceFilter(second);

		// Two filters were added and one is left, so the map keeps its entry; had the earlier
		// removal pushed the count below zero, this removal would have brought it to zero and
		// cleared the map.
		connection.removeTransactionTraceFilter(first);
		assertFalse(MQTransactionTracerUtil.distributionListObjects.isEmpty());

		connection.removeTransactionTraceFilter(second);
		// The last added filter is gone, so the count is zero and the map is emptied.
		assertTrue(MQTransactionTracerUtil.distributionListObjects.isEmpty());
	}
}
