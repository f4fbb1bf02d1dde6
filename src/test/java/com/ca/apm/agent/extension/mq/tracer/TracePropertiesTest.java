/*
 * Checks how profile values, and later changes made through the configuration manager, reach
 * TraceProperties and MQTransactionTracerUtil. The settings covered are the handshake host, port,
 * character set, channel and queue with their defaults, the tracing switches, the range check on
 * the handshake agent id, the cipher spec lookup, decryption of the keystore password into a
 * system property, and per-queue-manager exclude regexes. One service start in class setup
 * registers the settings; each test then calls setProperty on the shared ConfigurationManager and
 * reads the static fields right after.
 */
package com.ca.apm.agent.extension.mq.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.mq.encryption.AgentConfigFactory;
import com.ca.apm.agent.extension.mq.service.MQAgentService;
import com.wily.introscope.agent.Agent;
import com.wily.util.properties.hot.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings are registered once per JVM, so every case changes them as the agent does on a
 * hot change.
 */
public class TracePropertiesTest {

	/**
	 * Values set by one test stay in effect for the tests that run after it.
	 */
	private static ConfigurationManager config;

	@BeforeClass
	public static void startService() throws Exception {
		Properties profile = new Properties();
		profile.setProperty("introscope.agent.mq.handshake.qm.host", "mqhost");
		profile.setProperty("introscope.agent.mq.handshake.qm.port", "1515");
		profile.setProperty("introscope.agent.mq.handshake.qm.character.set", "1208");
		profile.setProperty("introscope.agent.mq.sysviewtracing.enabled", "false");
		profile.setProperty("introscope.agent.mq.headerinsertion.enabled", "false");
		profile.setProperty("introscope.agent.mq.tracing.exclude.queuemanager.list", "QM1, QM2");
		// The regex is keyed by queue manager name; as a Java regex, APP\..* matches names that
		// begin with APP followed by a literal dot.
		profile.setProperty("QM1.exclude.queues.regex", "APP\\..*");
		Agent agent = new Agent(profile);
		new MQAgentService().IAgentService_startService(agent, new HashMap<Object, Object>());
		config = agent.IAgent_getConfigurationManager();
	}

	@Test
	public void profileValuesReachTracePropertiesAndBlanksTakeDefaults() {
		assertEquals("mqhost", TraceProperties.handshakeQmHostValue);
		assertEquals(Integer.valueOf(1515), TraceProperties.handshakeQmPortValue);
		assertEquals(Integer.valueOf(1208), TraceProperties.handshakeQmCharacterSetValue);
		// The profile sets neither a channel nor a queue, so these two are default values.
		assertEquals("SYSTEM.AUTO.SVRCONN", TraceProperties.handshakeQmChannelValue);
		assertEquals("CA_WILY_HANDSHAKE", TraceProperties.handshakeQueueNameValue);
		assertFalse(TraceProperties.shouldTraceMQSYSVIEW());
		assertFalse(TraceProperties.shouldInsertIntoMQHeader());
		assertFalse(TraceProperties.shouldTraceMQCPT());

		// A setProperty call takes effect before the next read, with no polling.
		config.setProperty("introscope.agent.mq.sysviewtracing.enabled", "true");
		assertTrue(TraceProperties.shouldTraceMQSYSVIEW());

		// Blank host, channel and queue fall back to their defaults.
		config.setProperty("introscope.agent.mq.handshake.qm.host", "");
		config.setProperty("introscope.agent.mq.handshake.qm.channelname", "");
		config.setProperty("introscope.agent.mq.handshake.queue", "");
		// A blank host replaces the profile's mqhost with localhost; the blank value is not kept.
		assertEquals("localhost", TraceProperties.handshakeQmHostValue);
		assertEquals("SYSTEM.AUTO.SVRCONN", TraceProperties.handshakeQmChannelValue);
		assertEquals("CA_WILY_HANDSHAKE", TraceProperties.handshakeQueueNameValue);
	}

	@Test
	public void handshakeIdMustBeInRangeAndSystemPropertyWins() {
		// 0 and 1000000000 are both rejected, while 7 and 5 below are accepted.
		config.setProperty("introscope.agent.mq.handshake.mqagent.id", "0");
		assertFalse(TraceProperties.isValidMQAgentId);
		config.setProperty("introscope.agent.mq.handshake.mqagent.id", "1000000000");
		assertFalse(TraceProperties.isValidMQAgentId);
		config.setProperty("introscope.agent.mq.handshake.mqagent.id", "not a number");
		assertFalse(TraceProperties.isValidMQAgentId);

		// The leading space and the zeros are dropped: " 007" is read as 7, which gives
		// MQClient-7.
		config.setProperty("introscope.agent.mq.handshake.mqagent.id", " 007");
		assertTrue(TraceProperties.isValidMQAgentId);
		assertEquals("MQClient-7", TraceProperties.handshakeMqAgentIdMorphedvalue);

		System.setProperty("introscope.agent.mq.handshake.mqagent.id", "5");
		try {
			// With the system property set, applying 7 from the configuration leaves the id at 5.
			config.setProperty("introscope.agent.mq.handshake.mqagent.id", "7");
			assertEquals("MQClient-5", TraceProperties.handshakeMqAgentIdMorphedvalue);
		} finally {
			System.clearProperty("introscope.agent.mq.handshake.mqagent.id");
		}
	}

	@Test
	public void cipherSpecIsLookedUpAndAnUnknownOneKeepsThePrevious() {
		// SSL is enabled first, and the short spec name NULL_SHA is looked up to its full name
		// SSL_RSA_WITH_NULL_SHA.
		config.setProperty("introscope.agent.mq.handshake.qm.ssl", "enable");
		config.setProperty("introscope.agent.mq.handshake.qm.channel.ssl.cipherspec", "NULL_SHA");
		assertEquals("SSL_RSA_WITH_NULL_SHA", TraceProperties.handshakeQmChannelCipherSecValue);

		// An unknown spec name leaves the value found before instead of clearing it.
		config.setProperty("introscope.agent.mq.handshake.qm.channel.ssl.cipherspec", "NO_SUCH_SPEC");
		assertEquals("SSL_RSA_WITH_NULL_SHA", TraceProperties.handshakeQmChannelCipherSecValue);
	}

	@Test
	public void keyStorePasswordIsDecryptedAndAWrongOneIsRefused() throws Exception {
		config.setProperty("introscope.agent.mq.handshake.qm.ssl", "enable");
		// The password is encrypted with the extension's own factory, so the configured value is
		// one the agent can decrypt.
		String encrypted = AgentConfigFactory.instance().getEncryptedString("s3cret");
		assertNotEquals("s3cret", encrypted);
		config.setProperty("introscope.agent.mq.keystore.password", encrypted);
		// The decrypted password is placed in the standard JSSE keystore-password system property.
		assertEquals("s3cret", System.getProperty("javax.net.ssl.keyStorePassword"));

		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Error output goes to memory so the test can look for the decryption failure, and
		// System.err is restored in finally.
		System.setErr(new PrintStream(logged, true));
		try {
			// A value that fails to decrypt.
			config.setProperty("introscope.agent.mq.keystore.password", "czLlvsF5AF4thMMskxNgvES7EUX=");
		} finally {
			System.setErr(err);
		}
		assertTrue(logged.toString().contains("Failed to decrypt the password"));
		// After the failure, the password decrypted earlier is still in the system property.
		assertEquals("s3cret", System.getProperty("javax.net.ssl.keyStorePassword"));
	}

	@Test
	public void excludeRegexAppliesPerQueueManager() {
		// QM1 is in the exclude list and has a regex, so a queue is excluded only when its name
		// matches; OTHER.ORDERS does not match.
		assertTrue(MQTransactionTracerUtil.shouldExcludeQueue("QM1", "APP.ORDERS"));
		assertFalse(MQTransactionTracerUtil.shouldExcludeQueue("QM1", "OTHER.ORDERS"));
		// QM2 is excluded but has no regex, QM3 is not in the list.
		assertFalse(MQTransactionTracerUtil.shouldExcludeQueue("QM2", "APP.ORDERS"));
		assertFalse(MQTransactionTracerUtil.shouldExcludeQueue("QM3", "APP.ORDERS"));
	}
}
