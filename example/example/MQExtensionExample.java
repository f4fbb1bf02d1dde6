package example;

import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashMap;

/**
 * Does the agent's part, and no more: makes the stand-in agent from a profile, starts the
 * extension's service and calls it as the agent would, printing what reaches the extension.
 */
public class MQExtensionExample {

	public static void main(String[] args) throws Exception {
		String profilePath = args.length > 0 ? args[0] : "example/mq-example.profile";
		Agent agent = Agent.fromProfile(profilePath);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());

		System.out.println("== Settings applied from " + profilePath);
		System.out.println("cross-process tracing: " + TraceProperties.shouldTraceMQCPT());
		System.out.println("sysview tracing:       " + TraceProperties.shouldTraceMQSYSVIEW());
		System.out.println("header insertion:      " + TraceProperties.shouldInsertIntoMQHeader());
		System.out.println("handshake id valid:    " + TraceProperties.isValidMQAgentId + " ("
				+ TraceProperties.handshakeMqAgentIdMorphedvalue + ")");
		System.out.println("handshake qm:          " + TraceProperties.handshakeQmHostValue + ":"
				+ TraceProperties.handshakeQmPortValue + " channel " + TraceProperties.handshakeQmChannelValue
				+ " queue " + TraceProperties.handshakeQueueNameValue + " CCSID "
				+ TraceProperties.handshakeQmCharacterSetValue);
		System.out.println("PAYROLL.IN on QM1 excluded: " + MQTransactionTracerUtil.shouldExcludeQueue("QM1", "PAYROLL.IN"));

		IsengardServerConnectionManager connection = agent.getServerConnectionManager();
		ITransactionTraceFilter filter = new ITransactionTraceFilter() {
		};
		connection.addTransactionTraceFilter(filter);
		connection.removeTransactionTraceFilter(filter);
		System.out.println("transaction trace filter added and removed: cached MQ objects cleared");
	}
}
