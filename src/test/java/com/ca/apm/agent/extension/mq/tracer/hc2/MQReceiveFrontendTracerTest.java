/*
 * Checks that MQReceiveFrontendTracer, wrapped around two classic-API gets on a fresh agent,
 * resolves the metric name from the queue's connection. It also checks that the tracer adds the
 * queue manager name and host as trace parameters and records times under a Frontends component
 * named after the probed class. Two messages are put first so both gets succeed. Sleeps of 20 ms
 * inside and 30 ms between the traced calls make the gap measurable.
 */
package com.ca.apm.agent.extension.mq.tracer.hc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class MQReceiveFrontendTracerTest {

	@Test
	public void getsAreFrontendsWithQueueManagerParametersAndTheTimeBetweenThem() throws Exception {
		Agent agent = new Agent(new Properties());
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		InMemoryQueueManager.start("QM1", "mqhost", 1414).defineQueue("APP.IN", 1, 1, null);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "mqhost");
		props.put("port", Integer.valueOf(1414));
		props.put("channel", "SYSTEM.DEF.SVRCONN");
		MQQueueManager qm = new MQQueueManager("QM1", props);
		MQQueue queue = qm.accessQueue("APP.IN", 8240 | 8226 | 32);
		for (String text : new String[] { "first", "second" }) {
			MQMessage message = new MQMessage();
			message.writeString(text);
			queue.put(message);
		}

		AttributeListing parameters = new AttributeListing();
		parameters.put("NameFormatter", "com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter");
		parameters.put("MetricName", "MQ|{hostname}|{queuemanager}|{queue}|Get");
		MQReceiveFrontendTracer tracer = new MQReceiveFrontendTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.MQQueue", "get"), queue);

		// Only the last get's parameters are kept; both gets run through the same tracer and
		// queue.
		Map<String, Object> traceParameters = null;
		for (int i = 0; i < 2; i++) {
			MQMessage received = new MQMessage();
			InvocationData data = new InvocationData(queue, received, new MQGetMessageOptions());
			// startTrace returns the metric name with each placeholder filled from the queue's
			// connection: host mqhost, queue manager QM1 and queue APP.IN.
			assertEquals("MQ|mqhost|QM1|APP.IN|Get", agent.startTrace(tracer, parameters, 0, data));
			queue.get(received, new MQGetMessageOptions());
			Thread.sleep(20);
			tracer.ITracer_finishTrace(0, data);
			traceParameters = data.getTraceParameters();
			// The 30 ms pause, not the 20 ms one, is what the later bound of at least 30 rests on.
			// The first get has no earlier finish, which is why only one estimated time is
			// counted.
			Thread.sleep(30);
		}

		assertEquals("QM1", traceParameters.get("ATTR_QueueManager Name"));
		assertEquals("mqhost", traceParameters.get("ATTR_QueueManager Hostname"));
		String component = "Frontends|com.ibm.mq.MQQueue";
		// Two response times, one for each get.
		assertEquals(2, agent.IAgent_getRepository(component + ":Average Response Time (ms)").IRepository_getCount());
		// The second get's start records the time the thread spent after the first get finished.
		assertEquals(1, agent.IAgent_getRepository(component + ":Estimated Time (ms)").IRepository_getCount());
		long estimated = (Long) agent.IAgent_getRepository(component + ":Estimated Time (ms)").IRepository_getLastValue();
		assertTrue(estimated >= 30);
	}
}
