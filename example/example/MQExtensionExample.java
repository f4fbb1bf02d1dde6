/*
 * Runs the MQ extension the way the agent would. It builds an Agent from a profile, starts
 * MQAgentService, prints the trace settings, then runs each tracer around real MQ and JMS calls on
 * an in-memory queue manager. Each traced scenario keeps one order: set the NameFormatter and
 * MetricName parameters, construct the tracer, call agent.startTrace, make the real call, set any
 * return value, call ITracer_finishTrace, and print what the tracer left in the InvocationData and
 * on the message. The scenarios share QM1, its APP.ORDERS queue and the Agent, so
 * startQueueManager must run before any of them.
 */
package example;

import com.ca.apm.agent.extension.mq.MonitoredClasses.MQNameFormatter;
import com.ca.apm.agent.extension.mq.metrics.ActivityReportMetric;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.ca.apm.agent.extension.mq.tracer.handshake.MQMonitorAgentsMonitor;
import com.ca.apm.agent.extension.mq.tracer.hc2.JMSReceiveTransactionTracer;
import com.ca.apm.agent.extension.mq.tracer.hc2.JMSSendTransactionTracer;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQGetTransactionTracer;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQPutTransactionTracer;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQReceiveFrontendTracer;
import com.ca.apm.agent.extension.mq.tracer.hc2.MQTopicTracer;
import com.ibm.mq.InMemoryQueueManager;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;
import com.ibm.mq.jms.MQMessageConsumer;
import com.ibm.mq.jms.MQQueueSender;
import com.ibm.msg.client.jms.internal.JmsQueueSenderImpl;
import com.ibm.msg.client.jms.internal.JmsSessionImpl;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;

/**
 * Does the agent's part, and no more: makes the stand-in agent from a profile, starts the
 * extension's service and calls it as the agent would, printing what reaches the extension.
 */
public class MQExtensionExample {

	public static void main(String[] args) throws Exception {
		// The first argument, when given, names the profile; otherwise the example's own profile
		// path is used.
		String profilePath = args.length > 0 ? args[0] : "example/mq-example.profile";
		Agent agent = Agent.fromProfile(profilePath);
		// The settings below are read only after the service has been started with this agent and
		// an empty map.
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());

		System.out.println("== Settings applied from " + profilePath);
		System.out.println("cross-process tracing: " + TraceProperties.shouldTraceMQCPT());
		System.out.println("sysview tracing:       " + TraceProperties.shouldTraceMQSYSVIEW());
		System.out.println("header insertion:      " + TraceProperties.shouldInsertIntoMQHeader());
		// The agent-id validity and its morphed value are read as public static fields of
		// TraceProperties, not through methods.
		System.out.println("handshake id valid:    " + TraceProperties.isValidMQAgentId + " ("
				+ TraceProperties.handshakeMqAgentIdMorphedvalue + ")");
		System.out.println("handshake qm:          " + TraceProperties.handshakeQmHostValue + ":"
				+ TraceProperties.handshakeQmPortValue + " channel " + TraceProperties.handshakeQmChannelValue
				+ " queue " + TraceProperties.handshakeQueueNameValue + " CCSID "
				+ TraceProperties.handshakeQmCharacterSetValue);
		// The exclusion check is called directly with a queue manager name and a queue name, with
		// no traced call around it.
		System.out.println("PAYROLL.IN on QM1 excluded: " + MQTransactionTracerUtil.shouldExcludeQueue("QM1", "PAYROLL.IN"));

		IsengardServerConnectionManager connection = agent.getServerConnectionManager();
		// The filter has no body of its own; only adding it and then removing it matters here.
		ITransactionTraceFilter filter = new ITransactionTraceFilter() {
		};
		connection.addTransactionTraceFilter(filter);
		connection.removeTransactionTraceFilter(filter);
		System.out.println("transaction trace filter added and removed: cached MQ objects cleared");

		// QM1 and its queues exist from here on, and every later scenario but the JMS one works
		// through this connection.
		MQQueueManager qm = startQueueManager();
		// This scenario runs first, so its two gets take the two messages it puts before any other
		// scenario puts on APP.ORDERS.
		receiveFrontends(agent, qm);
		handshake(agent, qm);
		tracedPutAndGet(agent, qm);
		tracedTopic(agent, qm);
		// The JMS scenario opens its own session to QM1 from host, port and channel settings
		// instead of reusing qm.
		jmsSendAndReceive(agent);
		// The handshake threads run until the agent stops.
		System.exit(0);
	}

	/**
	 * The put tracer's construction starts the handshake; the example then plays the MQMonitor
	 * agent MQMON1 once on the handshake queue.
	 */
	private static void handshake(Agent agent, MQQueueManager qm) throws Exception {
		System.out.println("== Handshake");
		// The tracer is thrown away at once; it is built with no sample object (null), and only
		// its construction is needed.
		new MQPutTransactionTracer(agent, new AttributeListing(), new ProbeIdentification("com.ibm.mq.MQQueue", "put"), null);
		// The handshake queue is the one defined in startQueueManager.
		MQQueue handshakeQueue = qm.accessQueue("CA_WILY_HANDSHAKE", 8226 | 8240);
		MQMessage request = new MQMessage();
		// The request is read as MQMON1 would read it, with the message id set to that agent's id
		// before the get.
		request.messageId = "MQMON1".getBytes();
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = 1;
		// The get waits up to 5000 ms, because the request is put by the handshake threads and may
		// not be there yet.
		gmo.waitInterval = 5000;
		handshakeQueue.get(request, gmo);
		System.out.println("MQMON1 read: " + request.readLine());
		MQMessage answer = new MQMessage();
		answer.messageId = "MQClient-42".getBytes();
		// The reply joins a start marker, the agent id MQMON1 and ALL_QM_MONITORED with "-|-" as
		// separator.
		answer.writeString("MQMONITOR_AGENT_START_STRING-|-MQMON1-|-ALL_QM_MONITORED");
		handshakeQueue.put(answer);
		MQMonitorAgentsMonitor monitor = MQMonitorAgentsMonitor.getInstance(null);
		// The reply is handled on another thread, so this polls up to 100 times at 50 ms, about
		// five seconds, and stops early once the monitor reports all queue managers monitored.
		for (int i = 0; i < 100 && !monitor.isAllMQMonitored(); i++) {
			Thread.sleep(50);
		}
		// ActivityReportMetric records 0 in the value metric when all queue managers are monitored
		// and 1 when not, with the reason in the status message.
		System.out.println("all queue managers monitored: " + monitor.isAllMQMonitored() + "; activity report metric "
				+ agent.IAgent_getRepository(ActivityReportMetric.METRIC_VALUE).IRepository_getLastValue() + " ("
				+ agent.IAgent_getRepository(ActivityReportMetric.METRIC_STATUS_MESSAGE).IRepository_getLastValue() + ")");
	}

	/** One put and one get traced as the agent traces them. */
	private static void tracedPutAndGet(Agent agent, MQQueueManager qm) throws Exception {
		System.out.println("== Traced put and get");
		AttributeListing parameters = new AttributeListing();
		// With NameFormatter set, the MetricName template below is filled from the invoked queue
		// by MQNameFormatter.
		parameters.put("NameFormatter", MQNameFormatter.class.getName());
		parameters.put("MetricName", "MQ|{hostname}|{queuemanager}|{destinationtype}|{queue}|Put");
		MQQueue queue = qm.accessQueue("APP.ORDERS", 8240 | 8226);
		MQMessage message = new MQMessage();
		message.writeString("order 3");
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		MQPutTransactionTracer putTracer = new MQPutTransactionTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.MQQueue", "put"), queue);
		// The InvocationData holds the invoked queue and then the arguments in the order of
		// queue.put(message, pmo), so the tracer sees the same message object that is put.
		InvocationData put = new InvocationData(queue, message, pmo);
		// startTrace returns the metric name with its placeholders filled, and it runs before the
		// put so that anything the tracer sets on the message goes out with it.
		String metricName = agent.startTrace(putTracer, parameters, 0, put);
		queue.put(message, pmo);
		putTracer.ITracer_finishTrace(0, put);
		System.out.println(metricName + ": trace parameters " + put.getTraceParameters());
		// These two properties are read back from the message object after the trace to show what
		// the put tracer set on it.
		System.out.println("message properties: CA_APM_CorID=" + message.getStringProperty("CA_APM_CorID")
				+ ", CA_APM_Destination_Queue_Name=" + message.getStringProperty("CA_APM_Destination_Queue_Name"));
		MQMessage dummy = new MQMessage();
		// The put trace also leaves a message on the activity queue; it is read here with default
		// get options.
		qm.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", 8226).get(dummy, new MQGetMessageOptions());
		System.out.println("dummy activity message: " + dummy.readLine());

		// The same parameters are reused; only the template changes to Get, and the NameFormatter
		// entry stays.
		parameters.put("MetricName", "MQ|{hostname}|{queuemanager}|{destinationtype}|{queue}|Get");
		MQGetTransactionTracer getTracer = new MQGetTransactionTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.MQQueue", "get"), queue);
		MQMessage received = new MQMessage();
		// The InvocationData and the real get are given separate MQGetMessageOptions objects; the
		// tracer sees only the first.
		InvocationData get = new InvocationData(queue, received, new MQGetMessageOptions());
		metricName = agent.startTrace(getTracer, parameters, 0, get);
		queue.get(received, new MQGetMessageOptions());
		getTracer.ITracer_finishTrace(0, get);
		// receiveFrontends already took its two messages, so this get reads the message put above,
		// and its CA_APM_CorID shows the property travelled with it.
		System.out.println(metricName + ": trace parameters " + get.getTraceParameters()
				+ ", CA_APM_CorID=" + received.getStringProperty("CA_APM_CorID"));
	}

	/** A topic opened through accessTopic traced by MQTopicTracer, then a put on it named. */
	private static void tracedTopic(Agent agent, MQQueueManager qm) throws Exception {
		System.out.println("== Traced topic");
		// A topic's host is read from MQEnvironment, where an application connecting through it sets it.
		MQEnvironment.hostname = "localhost";
		AttributeListing parameters = new AttributeListing();
		// The sample object is the queue manager, because accessTopic is called on it.
		MQTopicTracer tracer = new MQTopicTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.MQQueueManager", "accessTopic"), qm);
		// The arguments match the accessTopic call below one for one.
		InvocationData open = new InvocationData(qm, "news/all", "NEWS", 1, 8240);
		// MQTopicTracer's own start only writes a debug line; its work happens in finishTrace.
		agent.startTrace(tracer, parameters, 0, open);
		MQTopic topic = qm.accessTopic("news/all", "NEWS", 1, 8240);
		// The return value must be set before finishTrace, which reads the topic from it and
		// records nothing when it is null.
		open.setInvocationReturnValue(topic);
		tracer.ITracer_finishTrace(0, open);
		// The topic is named outside any trace, so its queue manager can come only from what
		// finishTrace recorded for it.
		System.out.println("put on the topic named: " + new MQNameFormatter().INameFormatter_format(
				"MQ|{hostname}|{queuemanager}|{destinationtype}|{queue}|Put",
				new InvocationData(topic, new MQMessage(), new MQPutMessageOptions())));
	}

	/** The application's queue manager, in memory, and the connection the application makes. */
	private static MQQueueManager startQueueManager() throws Exception {
		// QM1 listens on localhost:1414 with channel APP.SVRCONN; types 1 and 3 match QueueVO's
		// local and alias constants, and only the alias is given a last argument, APP.ORDERS.
		InMemoryQueueManager.start("QM1", "localhost", 1414, "APP.SVRCONN")
				.defineQueue("APP.ORDERS", 1, 1, null)
				.defineQueue("APP.ORDERS.ALIAS", 3, 1, "APP.ORDERS")
				.defineQueue("APP.REMOTE", 6, 1, null)
				.defineQueue("CA_WILY_HANDSHAKE", 1, 1, null);
		// The connection properties match the host, port and channel the in-memory manager was
		// started with.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("hostname", "localhost");
		props.put("port", Integer.valueOf(1414));
		props.put("channel", "APP.SVRCONN");
		return new MQQueueManager("QM1", props);
	}

	/** A put and two gets, each get named through the formatter and traced as a frontend. */
	private static void receiveFrontends(Agent agent, MQQueueManager qm) throws Exception {
		System.out.println("== Receive frontends");
		MQQueue queue = qm.accessQueue("APP.ORDERS", 8240 | 8226 | 32);
		// Two messages are put without tracing, one for each of the two traced gets below.
		for (String order : new String[] { "order 1", "order 2" }) {
			MQMessage message = new MQMessage();
			message.writeString(order);
			queue.put(message);
		}
		AttributeListing parameters = new AttributeListing();
		parameters.put("NameFormatter", MQNameFormatter.class.getName());
		parameters.put("MetricName", "MQ|{hostname}|{queuemanager}|{destinationtype}|{queue}|Get");
		// One tracer serves both gets, so the second get's start can find the first get's finish
		// in the thread's receive cache.
		MQReceiveFrontendTracer tracer = new MQReceiveFrontendTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.MQQueue", "get"), queue);
		for (int i = 0; i < 2; i++) {
			MQMessage received = new MQMessage();
			InvocationData data = new InvocationData(queue, received, new MQGetMessageOptions());
			// On the second pass, the time from the first get's finish to this start is recorded
			// as Estimated Time; with the 50 ms sleep below that is about 50 ms or a little more.
			String metricName = agent.startTrace(tracer, parameters, 0, data);
			queue.get(received, new MQGetMessageOptions());
			tracer.ITracer_finishTrace(0, data);
			System.out.println(metricName + ": got '" + received.readLine() + "', trace parameters "
					+ data.getTraceParameters());
			Thread.sleep(50);
		}
		// Frontend repositories are named after the component followed by ":" and the metric, as
		// MQReceiveTracerHelper builds its Estimated Time (ms) repository.
		String component = "Frontends|com.ibm.mq.MQQueue";
		System.out.println("response time (ms), last: "
				+ agent.IAgent_getRepository(component + ":Average Response Time (ms)").IRepository_getLastValue()
				+ "; estimated time between the gets (ms): "
				+ agent.IAgent_getRepository(component + ":Estimated Time (ms)").IRepository_getLastValue());
	}

	/**
	 * One JMS send and one receive on QM1's APP.ORDERS, traced as the agent traces them: the
	 * formatter, then the send tracer around MQQueueSender.send and the receive tracer after
	 * MQMessageConsumer.receive.
	 */
	private static void jmsSendAndReceive(Agent agent) throws Exception {
		System.out.println("== Traced JMS send and receive");
		// These settings address QM1 through the same host, port and channel that
		// startQueueManager used.
		Map<String, Object> xmsc = new HashMap<String, Object>();
		xmsc.put("XMSC_WMQ_HOST_NAME", "localhost");
		xmsc.put("XMSC_WMQ_PORT", "1414");
		xmsc.put("XMSC_WMQ_CHANNEL", "APP.SVRCONN");
		xmsc.put("XMSC_WMQ_QUEUE_MANAGER", "QM1");
		JmsSessionImpl session = new JmsSessionImpl(xmsc);
		Queue orders = session.createQueue("APP.ORDERS");
		AttributeListing parameters = new AttributeListing();
		parameters.put("NameFormatter", MQNameFormatter.class.getName());
		// This template has no placeholders, so the name stays as written, though the formatter
		// still puts the values it finds into the InvocationData when it has a handler for the
		// sender's class.
		parameters.put("MetricName", "JMS|APP.ORDERS|Send");

		MQQueueSender sender = new MQQueueSender(new JmsQueueSenderImpl(session, orders));
		JMSSendTransactionTracer sendTracer = new JMSSendTransactionTracer(agent, parameters,
				new ProbeIdentification("com.ibm.mq.jms.MQQueueSender", "send"), sender);
		JmsTextMessageImpl message = session.createTextMessage();
		message.setText("order 4");
		// The arguments match the send call below: a persistent message, the default priority and
		// a time to live of 60000 ms.
		InvocationData send = new InvocationData(sender, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 60000L);
		agent.startTrace(sendTracer, parameters, 0, send);
		// The feedback field is read between startTrace and the send, giving the sysview marker
		// during the call; it is read again after finishTrace for comparison.
		int marker = message.getIntProperty("JMS_IBM_MQMD_Feedback");
		sender.send(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 60000L);
		sendTracer.ITracer_finishTrace(0, send);
		System.out.println("send: trace parameters " + send.getTraceParameters() + ", CA_APM_CorID="
				+ message.getStringProperty("CA_APM_CorID") + ", CA_APM_Destination_Queue_Name="
				+ message.getStringProperty("CA_APM_Destination_Queue_Name") + ", sysview marker during/after "
				+ marker + "/" + message.getIntProperty("JMS_IBM_MQMD_Feedback"));
		JmsTextMessageImpl dummy = (JmsTextMessageImpl) session
				.createConsumer(session.createQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE")).receive(1000);
		System.out.println("dummy activity message: "
				+ (dummy == null ? "none" : "correlation id " + dummy.getJMSCorrelationID() + ", " + dummy.getText()));

		parameters.put("MetricName", "JMS|APP.ORDERS|Receive");
		MQMessageConsumer consumer = new MQMessageConsumer(session.createConsumer(orders));
		ProbeIdentification probe = new ProbeIdentification("com.ibm.mq.jms.MQMessageConsumer", "receive");
		JMSReceiveTransactionTracer receiveTracer = new JMSReceiveTransactionTracer(agent, parameters, probe, consumer);
		// The InvocationData holds the consumer and the 1000 ms timeout, in the order of the
		// receive call below.
		InvocationData receive = new InvocationData(consumer, 1000L);
		// The agent's probe of the call: the receive tracer tells receive from onMessage by its method.
		receive.setProbeInformation(new ProbeInformation(probe));
		agent.startTrace(receiveTracer, parameters, 0, receive);
		Message received = consumer.receive(1000);
		// As with the topic, the received message is passed to the tracer as the return value
		// before finishTrace runs.
		receive.setInvocationReturnValue(received);
		receiveTracer.ITracer_finishTrace(0, receive);
		// Only a text message was sent to APP.ORDERS, so the received message is cast to
		// TextMessage.
		System.out.println("receive: '" + ((TextMessage) received).getText() + "', CA_APM_CorID="
				+ received.getStringProperty("CA_APM_CorID") + ", sysview marker "
				+ received.getIntProperty("JMS_IBM_MQMD_Feedback"));
	}
}
