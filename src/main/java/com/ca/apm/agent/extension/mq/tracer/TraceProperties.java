package com.ca.apm.agent.extension.mq.tracer;

import com.ca.apm.agent.extension.mq.constants.MQConstants;
import com.ca.apm.agent.extension.mq.encryption.AgentConfigFactory;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.handshake.HandshakeConstants;
import com.ca.apm.agent.extension.mq.tracer.handshake.MQMonitorAgentsMonitor;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.BooleanConfigurationProperty;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.ConfigurationProperty;
import com.wily.util.properties.hot.IntegerConfigurationProperty;
import com.wily.util.properties.hot.StringSetConfigurationProperty;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Class TraceProperties responsible for configuring agent properties at the
 * time of vertical agent start up so that existing agent properties can be used
 * within MQ inner tracers.
 *
 */
public final class TraceProperties extends MQConstants implements
		HandshakeConstants {

	/** The module logger. */
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	/** The handshake mq agent id value. */
	public static String handshakeMqAgentIdValue = null;

	/** The handshake qm host value. */
	public static String handshakeQmHostValue = null;

	/** The handshake qm channel value. */
	public static String handshakeQmChannelValue = null;

	/** The handshake qm port value. */
	public static Integer handshakeQmPortValue = null;

	/** The handshake queue name value. */
	public static String handshakeQueueNameValue = null;

	/** The handshake qm character set value. */
	public static Integer handshakeQmCharacterSetValue = null;

	/** The handshake qm ssl value. */
	public static String handshakeQmSslValue = null;

	/** The handshake qm channel cipher sec value. */
	public static String handshakeQmChannelCipherSecValue = "Not Applicable";

	/** The handshake_qm_channel_cipherspec_prop_value. */
	public static String handshake_qm_channel_cipherspec_prop_value = "";

	/** The handshake MQ agent id "MQClient-" prefixed value. */
	public static String handshakeMqAgentIdMorphedvalue = null;

	/** The isValidMQAgentId. */
	public static boolean isValidMQAgentId = false;

	/** The handshake extract userid value. */
	private static String handshakeExtractUserIdValue = null;

	/** The extractUserId. */
	public static boolean extractUserid = false;

	/** The exclude queue manager regex map. */
	public static Map<String, Pattern> excludeQMQueuesRegexMap = new HashMap<String, Pattern>();

	/** The mq queuemanager connection flag. */
	public static boolean mqQueueManagerConnection = true;

	/** The cross process tracing flag. */
	private static boolean crossProcessTracingFlag = false;

	/** The mq sysview flag. */
	private static boolean sysviewFlag = true;

	/** The mq discovery queue name property value. */
	public static String mqDiscoveryQueueNameValue = null;

	/** The mq discovery flag. */
	private static boolean mqDiscoveryFlag = false;

	/** The mq header insertion flag. */
	private static boolean mqHeaderInsertionFlag = true;

	/** The mq header read flag. */
	private static boolean mqHeaderReadFlag = true;

	/** The agent instance. */
	private static IAgent fAgent;

	/** The is setting properties called in first time method. */
	private static boolean initialized = false;

	/** The mq truststore. */
	private static String mqTruststore = "";

	/** The mq keystore. */
	private static String mqKeystore = "";

	/** The keystore key password string. */
	private static String mqKeyStorePass = "";

	/** The excluded queue manager list. */
	private static Set<String> excludedQueueManagerList = new HashSet<String>();

	/** The queue manager max CPT connection count. */
	public static Integer queueManagerMaxConnectionsForCrossProcess  = 0;
	                                                                      

	/** The queue manager names map size. */
	public static Integer queueManagerNamesMapSize = 0;


	/**
	 * Initializes the TraceProperties.
	 *
	 * @param agent
	 *            the agent instance reference
	 */
	public static void init(final IAgent agent) {
		// The agent reference is replaced on every call, but the properties are registered only
		// once, so a later agent is used only by rebuildExcludeQueuesRegexMap.
		fAgent = agent;
		// The flag is checked and set without synchronization, so concurrent first calls may
		// register the properties twice.
		if (!initialized) {
			initialize();
			initialized = true;
		}
	}

	/**
	 * Checks if Cross Process Tracing should be done or not.
	 *
	 * @return true, if cross process tracing flag enabled
	 */
	public static boolean shouldTraceMQCPT() {
		return crossProcessTracingFlag;
	}

	/**
	 * Checks if SYSVIEW Tracing should be done or not.
	 *
	 * @return true, if SYSVIEW tracing flag enabled
	 */
	public static boolean shouldTraceMQSYSVIEW() {
		return sysviewFlag;
	}

	/**
	 * Checks if MQ discovery should be started or not.
	 *
	 * @return true, if MQ discovery should start
	 */
	public static boolean shouldStartDiscovery() {
		return mqDiscoveryFlag;
	}

	/**
	 * Checks if Header Insertion is enabled to insert MQ MetricData in header
	 * or not.
	 *
	 * @return true, if header insertion enabled
	 */
	public static boolean shouldInsertIntoMQHeader() {
		return mqHeaderInsertionFlag;
	}

	/**
	 * Checks if Header Read is enabled to read MQ MetricData in header or not.
	 *
	 * @return true, if header read enabled
	 */
	public static boolean shouldReadFromMQHeader() {
		return mqHeaderReadFlag;
	}

	/**
	 * Configures all required properties for MQ Vertical agents at the time of
	 * agent start up.
	 */
	private static void initialize() {
		// Each anonymous property forwards hot updates from the configuration manager to the
		// static setters, so the fields below change at runtime.
		final ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		final ConfigurationProperty mqCrossProcessTracingProperty = new BooleanConfigurationProperty(
				"introscope.agent.mq.crossprocesstracing.enabled", false, "Flag for MQ Cross Process Tracing",
				true, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newCrossProcessTracingValue) {
				TraceProperties.setMqCrossProcessTracingValue((Boolean) newCrossProcessTracingValue);
			}
		};
		final StringSetConfigurationProperty handshakeAgentIdListProperty = new StringSetConfigurationProperty(
				"introscope.agent.mq.mqmonitor.mqagent.id.list", Collections.EMPTY_SET, "ID's of all MQMonitor agents for handshake",
				"", false, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeAgentIdListValue) {
				TraceProperties.setHandshakeAgentIdListValue((Set<String>) newHandshakeAgentIdListValue);
			}
		};
		final ConfigurationProperty handshakeAgentIdProperty = new ConfigurationProperty(
				"introscope.agent.mq.handshake.mqagent.id", null, "MQ Agent Id for handshake",
				"", false, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newUniqueAgentIdValue) {
				TraceProperties.setHandshakeAgentIdValue((String) newUniqueAgentIdValue);
			}
		};
		final ConfigurationProperty handshakeQueueManagerHost = new ConfigurationProperty(
				"introscope.agent.mq.handshake.qm.host", "localhost", "Queue Manager host for handshake",
				"", false, false, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHostCommonQueueManagerValue) {
				TraceProperties.setHandshakeQueueManagerHost((String) newHostCommonQueueManagerValue);
			}
		};
		final IntegerConfigurationProperty handshakeQueueManagerPort = new IntegerConfigurationProperty(
				"introscope.agent.mq.handshake.qm.port", MQConstants.HANDSHAKE_QM_PORT_DEFAULT,
				"Queue Manager Port for handshake", "", false, false, logger, MQPPLog.getModule(),
				fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newPortCommonQueueManagerValue) {
				TraceProperties.setHandshakeQueueManagerPort((Integer) newPortCommonQueueManagerValue);
			}
		};
		final ConfigurationProperty handshakeQueueManagerChannel = new ConfigurationProperty(
				"introscope.agent.mq.handshake.qm.channelname",
				"SYSTEM.AUTO.SVRCONN", "Queue Manager channel for handshake",
				"", false, false, logger, MQPPLog.getModule(),
				fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newQueueManagerChannelValue) {
				TraceProperties.setHandshakeQueueManagerChannel((String) newQueueManagerChannelValue);
			}
		};
		final ConfigurationProperty handshakeQueue = new ConfigurationProperty(
				"introscope.agent.mq.handshake.queue", "CA_WILY_HANDSHAKE",
				"Common Queue used for handshaking", "", false, true,
				logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeQueueValue) {
				TraceProperties.setHandshakeQueue((String) newHandshakeQueueValue);
			}
		};
		final IntegerConfigurationProperty handshakeCharacterSet = new IntegerConfigurationProperty(
				"introscope.agent.mq.handshake.qm.character.set", MQConstants.HANDSHAKE_QM_CHARACTER_SET_DEFAULT,
				"Characterset used for handshake ", "", false, false, logger, MQPPLog.getModule(),
				fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeCharacterSet) {
				TraceProperties.setHandshakeCharacterSetValue((Integer) newHandshakeCharacterSet);
			}
		};

		final ConfigurationProperty handshakeCipherSecValue = new ConfigurationProperty(
				"introscope.agent.mq.handshake.qm.channel.ssl.cipherspec",
				"", "ssl channel ciphersec for handshake ", "", false, false,
				logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeCipherSecValue) {
				TraceProperties.SetHandshakeSSlCipherSecValue((String) newHandshakeCipherSecValue);
			}
		};

		final ConfigurationProperty handshakeSSl = new ConfigurationProperty(
				"introscope.agent.mq.handshake.qm.ssl", "disable",
				"Flag  to set SSL handshake", "", false, false, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeSslValue) {
				TraceProperties.SetHandshakeSSlValue((String) newHandshakeSslValue);
			}
		};

		final ConfigurationProperty handshakeTruststorePathValue = new ConfigurationProperty(
				"introscope.agent.mq.truststore.path", "",
				"Trust store path for ssl handshake", "", false, false, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeTruststorePathValue) {
				// Runs only when the SSL flag already reads "enable", so handshakeSSl must be
				// registered before this property (see the add order below). If
				// SetHandshakeSSlValue has not run yet, handshakeQmSslValue is still null and this
				// call throws NullPointerException.
				if (TraceProperties.handshakeQmSslValue.equals("enable")) {
					TraceProperties.SetHandshakeTrustStorepath((String)newHandshakeTruststorePathValue );
				}
			}
		};
		final ConfigurationProperty handshakeKeystorePathValue = new ConfigurationProperty(
				"introscope.agent.mq.keystore.path", "",
				"Key store path for ssl handshake", "", false, false, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHandshakeKeystorePathValue) {
				// Same rule as the trust store: the key store path is applied only once SSL is
				// enabled, and it needs the SSL flag set first.
				if (TraceProperties.handshakeQmSslValue.equals("enable")) {
					TraceProperties.SetHandshakeKeyStorepath((String)newHandshakeKeystorePathValue);
				}
			}
		};
		final ConfigurationProperty handshakeKeystorePasswordValue = new ConfigurationProperty(
				"introscope.agent.mq.keystore.password", "",
				"Key store path for ssl handshake", "", false, false, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newhandshakeKeystorePasswordValue) {
				// The password is decrypted and published only when SSL is enabled. With SSL at
				// "disable" the configured password is ignored.
				if (TraceProperties.handshakeQmSslValue.equals("enable")) {
					TraceProperties.SetHandshakeKeyStorePassword((String)newhandshakeKeystorePasswordValue);
				}
			}
		};

		final ConfigurationProperty sysviewTracingProperty = new BooleanConfigurationProperty(
				"introscope.agent.mq.sysviewtracing.enabled", false, "Value for MQ Sysview Tracing",
				true, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newSysviewTracingValue) {
				TraceProperties.setSysviewTracingValue((Boolean) newSysviewTracingValue);
			}
		};
		final ConfigurationProperty headerInsertionProperty = new BooleanConfigurationProperty(
				"introscope.agent.mq.headerinsertion.enabled", true, "Value for MQ Header Insertion",
				true, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHeaderInsertionValue) {
				TraceProperties.setHeaderInsertionValue((Boolean) newHeaderInsertionValue);
			}
		};
		final ConfigurationProperty headerReadProperty = new BooleanConfigurationProperty(
				"introscope.agent.mq.headerread.enable", true, "Value for MQ Header Read",
				true, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newHeaderReadValue) {
				TraceProperties.setHeaderReadValue((Boolean) newHeaderReadValue);
			}
		};
		final ConfigurationProperty handshakeUserIdProperty = new ConfigurationProperty(
				"introscope.agent.mq.handshake.extract.userid", "", "Value for handshake user id",
				"", false, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newhandshakeUserIdProperty) {
				TraceProperties.setHandshakeUserIdValue((String) newhandshakeUserIdProperty);
			}
		};

		final ConfigurationProperty queueManagerConnectionProperty = new BooleanConfigurationProperty(
				"introscope.agent.mq.qm.connection.create.enable", true, "Value for QM Connection",
				true, true, logger, MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newmqConnectionProperty) {
				TraceProperties.setConnectAgentToQueueManagerValue((Boolean) newmqConnectionProperty);
			}
		};
		StringSetConfigurationProperty queueManagerExcludeList = new StringSetConfigurationProperty(
				"introscope.agent.mq.tracing.exclude.queuemanager.list", Collections.EMPTY_SET,
				"ID's of all MQMonitor agents for handshake", "", true, true, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newQueueManagerExcludeList) {
				TraceProperties.setExcludeQueueManagerList((Set<String>) newQueueManagerExcludeList);
			}
		};
		IntegerConfigurationProperty queueVOsMapMaxCount = new IntegerConfigurationProperty(
				"introscope.agent.mq.max.cpt.connections", MQConstants.MQ_QUEUE_MANAGER_CONNECTION_MAX_COUNT,
				"Max number queue manager connections for CPT", "", true, false, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newqueueVOsMapMaxCountValue) {
				TraceProperties.setQueueManagerMaxConnectionForCrossProcess((Integer) newqueueVOsMapMaxCountValue);
			}
		};
		IntegerConfigurationProperty queueManagerNamesMap = new IntegerConfigurationProperty(
				"introscope.agent.mq.queuemanager.connection.size", MQConstants.MQ_QUEUE_MANAGER_CONNECTION_FOR_QMNAME_SIZE,
				"Max number queue manager connections for CPT", "", true, false, logger,
				MQPPLog.getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(final Object newqueueManagerNamesMapValue) {
				TraceProperties.setQueueManagerNamesMapSize((Integer) newqueueManagerNamesMapValue);
			}
		};

		// The true argument is applied to every registration, and each set method is the single
		// place its field is updated.
		configManager.add(mqCrossProcessTracingProperty, true);
		configManager.add(handshakeAgentIdListProperty, true);
		configManager.add(handshakeAgentIdProperty, true);
		configManager.add(handshakeQueueManagerHost, true);
		configManager.add(handshakeQueueManagerPort, true);
		configManager.add(handshakeQueueManagerChannel, true);
		configManager.add(handshakeQueue, true);
		configManager.add(handshakeCharacterSet,
				true);
		// Order matters here. handshakeSSl is added before the cipher spec and the store paths
		// because their set methods read handshakeQmSslValue.
		configManager.add(handshakeSSl, true);
		configManager.add(handshakeCipherSecValue, true);
		configManager.add(handshakeTruststorePathValue, true);
		configManager.add(handshakeKeystorePathValue, true);
		configManager.add(handshakeKeystorePasswordValue, true);
		configManager.add(sysviewTracingProperty, true);
		configManager.add(headerInsertionProperty, true);
		configManager.add(headerReadProperty, true);
		configManager.add(handshakeUserIdProperty, true);
		configManager.add(queueManagerConnectionProperty, true);
		configManager.add(queueManagerExcludeList, true);
		configManager.add(queueVOsMapMaxCount, true);
		configManager.add(queueManagerNamesMap, true);
	}

	/**
	 * Sets the mq cross process tracing value.
	 *
	 * @param mqCrossProcessTracingValue
	 *            the new mq cross process tracing value
	 */
	private static void setMqCrossProcessTracingValue(final boolean mqCrossProcessTracingValue) {
		crossProcessTracingFlag = mqCrossProcessTracingValue;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(),
					"MQ cross process tracing flag has been set to: "
							+ mqCrossProcessTracingValue);
		}
	}

	/**
	 * Sets the handshake agent id list value.
	 *
	 * @param handshakeAgentIdListValue
	 *            the agent id list value
	 */
	private static void setHandshakeAgentIdListValue(final Set<String> handshakeAgentIdListValue) {
		MQMonitorAgentsMonitor.getInstance(logger)
				.checkMQMonitorAgentList(handshakeAgentIdListValue);
		logger.info(MQPPLog.getModule(), "Handshake Mqagent id of all MQMonitor agents set at: "
				+ handshakeAgentIdListValue);
	}

	/**
	 * Sets the handshake agent id value.
	 *
	 * @param handshakeAgentIdValue
	 *            the new handshake agent id value
	 */
	private static void setHandshakeAgentIdValue(final String handshakeAgentIdValue) {
		handshakeMqAgentIdValue = handshakeAgentIdValue;
		isValidMQAgentId = false;
		try {
			// A JVM system property with a positive value overrides the agent property. The value
			// -1 stands for "not given", so the configured value is used then. For example,
			// -Dintroscope.agent.mq.handshake.mqagent.id=5 wins over 7 in the agent profile.
			int handshakeAgentId = Integer.parseInt(System.getProperty("introscope.agent.mq.handshake.mqagent.id", "-1").trim());
			// Zero and negative system values also fall back to the agent property. A null agent
			// value skips that parse and leaves the system value to fail the range check.
			if (handshakeAgentId <= 0 && handshakeAgentIdValue != null) {
				handshakeAgentId = Integer.parseInt(handshakeAgentIdValue.trim());
			}
			
			// Out-of-range ids only log a warning and leave isValidMQAgentId false, also after an
			// earlier valid id.
			if (handshakeAgentId > AGENT_ID_MAX || handshakeAgentId < AGENT_ID_MIN) {
				logger.warn("introscope.agent.mq.handshake.mqagent.id = " + handshakeAgentId + " is not in range of [" + AGENT_ID_MIN + " - " + AGENT_ID_MAX + "]. Handshake will not be started without valid value.");
			} else {
				isValidMQAgentId = true;
				// Stores the parsed number, not the raw text, so whitespace and leading zeros are
				// dropped. For example, " 007" becomes "7" and the morphed id becomes
				// "MQClient-7".
				handshakeMqAgentIdValue = String.valueOf(handshakeAgentId);	
				handshakeMqAgentIdMorphedvalue = "MQClient-"
												+ handshakeMqAgentIdValue;
				if (logger.isDebugEnabled(MQPPLog.getModule())) {
					logger.debug(MQPPLog.getModule(), "Handshake Agent identification number set at: "
							+ handshakeAgentIdValue);
				}
			}
		} catch (NumberFormatException e) {
			logger.warn("introscope.agent.mq.handshake.mqagent.id value is blank or not a number. This is mandatory property for MQ trace. Handshake will not be started without valid value.");
		}
	}

	/**
	 * Sets the handshake queue manager host.
	 *
	 * @param handshakeQMHost
	 *            the new handshake queue manager host
	 */
	private static void setHandshakeQueueManagerHost(final String handshakeQMHost) {
		handshakeQmHostValue = handshakeQMHost;
		// A null host throws NullPointerException here; only an empty string falls back to
		// localhost.
		if (handshakeQmHostValue.length() == 0) {
			logger.info(MQPPLog.getModule(),
					"introscope.agent.mq.handshake.qm.host value is null or blank. "
							+ "System will pick up default value: "
							+ "localhost");
			handshakeQmHostValue = "localhost";
		}
	}

	/**
	 * Sets the handshake queue manager port.
	 *
	 * @param handshakeQMport
	 *            the new handshake queue manager port
	 */
	private static void setHandshakeQueueManagerPort(final int handshakeQMport) {
		handshakeQmPortValue = handshakeQMport;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "Port of the handshake Queue Manager set at: "
					+ handshakeQMport);
		}
	}

	/**
	 * Sets the handshake queue manager channel.
	 *
	 * @param handshakeQMChannel
	 *            the new handshake queue manager channel
	 */
	private static void setHandshakeQueueManagerChannel(
			final String handshakeQMChannel) {
		handshakeQmChannelValue = handshakeQMChannel;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "handshake queue manager channel set to: "
					+ handshakeQMChannel);
		}
		// The debug log above reports the raw value, which may be empty, before the default
		// SYSTEM.AUTO.SVRCONN is substituted.
		if (handshakeQmChannelValue.length() == 0) {
			logger.info(MQPPLog.getModule(),
					" value is null or blank. " + "System will pick up default value: SYSTEM.AUTO.SVRCONN");
			handshakeQmChannelValue = "SYSTEM.AUTO.SVRCONN";
		}

	}

	/**
	 * Sets the handshake queue.
	 *
	 * @param handshakeQueueName
	 *            the new handshake queue
	 */
	private static void setHandshakeQueue(final String handshakeQueueName) {
		handshakeQueueNameValue = handshakeQueueName;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "handshake queuename set to: " + handshakeQueueName);
		}
		// An empty queue name falls back to the same default the property declares, so the
		// handshake always has a queue name.
		if (handshakeQueueNameValue.length() == 0) {
			logger.info(MQPPLog.getModule(),
					" value is null or blank. " + "System will pick up default value: CA_WILY_HANDSHAKE");
			handshakeQueueNameValue = "CA_WILY_HANDSHAKE";
		}
	}

	/**
	 * Sets the handshake character set value.
	 *
	 * @param handshakeCharacterSet
	 *            the new handshake character set value
	 */
	private static void setHandshakeCharacterSetValue(final int handshakeCharacterSet) {

		handshakeQmCharacterSetValue = handshakeCharacterSet;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "handshake characterset set at: "
					+ handshakeCharacterSet);
		}
	}

	/**
	 * Sets the handshake S sl value.
	 *
	 * @param handshakeSSlValue
	 *            the new handshake S sl value
	 */
	private static void SetHandshakeSSlValue(final String handshakeSSlValue) {
		handshakeQmSslValue = handshakeSSlValue;
		// An empty value is treated as "disable". Later checks compare against "enable"
		// case-sensitively, so only that exact spelling turns SSL on.
		if (handshakeQmSslValue.length() == 0) {
			logger.info("introscope.agent.mq.handshake.qm.ssl value is null or blank. "
					+ "System will pick up default value: disable");
			handshakeQmSslValue = "disable";
		}
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "handshake characterset set at: "
					+ handshakeQmSslValue);
		}
	}

	/**
	 * Sets the handshake S sl cipher sec value.
	 *
	 * @param handshakeSSlCipherSecValue
	 *            the new handshake S sl cipher sec value
	 */
	private static void SetHandshakeSSlCipherSecValue(
			final String handshakeSSlCipherSecValue) {
		handshake_qm_channel_cipherspec_prop_value = handshakeSSlCipherSecValue;
		// The warning for an empty cipher spec applies only when SSL is "enable". Otherwise an
		// empty spec falls to the lookup below.
		if (handshake_qm_channel_cipherspec_prop_value.length() == 0 &&
				"enable".equals(handshakeQmSslValue)) {
			logger.warn(
					MQPPLog.getModule(),
					"SSL is enabled for handshake queue manager but, "
							+ "cipherspec introscope.agent.mq.handshake.qm.channel.ssl.cipherspec value is null or blank."
					);
		} else if (cipherMap
				.get(handshake_qm_channel_cipherspec_prop_value) != null) {
			handshakeQmChannelCipherSecValue = cipherMap
					.get(handshake_qm_channel_cipherspec_prop_value);
		} else {
			logger.warn(MQPPLog.getModule(),
				"SSL is enabled for handshake queue manager but, "
						+ "cipherspec introscope.agent.mq.handshake.qm.channel.ssl.cipherspec = "
						+ handshake_qm_channel_cipherspec_prop_value
						+ " value is not a valid one."
				);
		}
	}




	/**
	 * Sets the handshake trust storepath.
	 *
	 * @param handshakeTrustStorePathValue
	 *            the new handshake trust storepath
	 */
	private static void SetHandshakeTrustStorepath(
			final String handshakeTrustStorePathValue) {
		mqTruststore = handshakeTrustStorePathValue;
		if (mqTruststore != null) {
			// Backslashes are rewritten to File.separator before the existence check, so
			// Windows-style paths resolve on other platforms as well.
			mqTruststore = replaceBackSlash(mqTruststore);
			final File file = new File(mqTruststore);
			final boolean exists = file.exists();
			// The JVM-wide javax.net.ssl.trustStore property is set only when the file exists. A
			// missing file leaves any previous value in place.
			if (!exists) {
				logger.warn(MQPPLog.getModule(),
						"The trustStore file is missing or the path is incorrect.");
			} else {
				// This is a process-wide system property, so it affects every default SSL context
				// created afterwards in the JVM, not just the handshake.
				System.setProperty("javax.net.ssl.trustStore", mqTruststore);
			}

		}



	}

	/**
	 * Sets the handshake key storepath.
	 *
	 * @param handshakeKeyStorePathValue the new handshake key storepath
	 */
	private static void SetHandshakeKeyStorepath(
			final String handshakeKeyStorePathValue) {
	 	mqKeystore = handshakeKeyStorePathValue;
		if (mqKeystore != null) {
			mqKeystore = replaceBackSlash(mqKeystore);
			final File file = new File(mqKeystore);
			final boolean exists = file.exists();
			// Like the trust store, the JVM-wide key store property changes only when the file is
			// present.
			if (!exists) {
				logger.warn(MQPPLog.getModule(),
						"The keyStore file is missing or the path is incorrect.");
			} else {
				System.setProperty("javax.net.ssl.keyStore",
						mqKeystore);
			}
		}
	}

	/**
	 * Sets the handshake key store password.
	 *
	 * @param handshakeKeyStorePasswordValue the new handshake key store password
	 */
	private static void SetHandshakeKeyStorePassword(
			final String handshakeKeyStorePasswordValue) {
		String encryptedPassword = handshakeKeyStorePasswordValue;
		if (encryptedPassword != null) {
			// For Decryption
			mqKeyStorePass = getDecryptedString(encryptedPassword);
		} else {
			logger.warn(MQPPLog.getModule(), "KeyStore password is missing.");
		}
		// When the input is null, mqKeyStorePass keeps its previous value, so an earlier password
		// may still be published here.
		if (mqKeyStorePass != null) {
			System.setProperty("javax.net.ssl.keyStorePassword", mqKeyStorePass);
		} else {
			logger.warn(MQPPLog.getModule(), "KeyStore password is missing.");
		}

	}

	/**
	 * Sets the sysview tracing value.
	 *
	 * @param sysviewTracingValue
	 *            the new sysview tracing value
	 */
	private static void setSysviewTracingValue(final boolean sysviewTracingValue) {
		sysviewFlag = sysviewTracingValue;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "Sysview Tracing enabled value set at: "
					+ sysviewTracingValue);
		}
	}

	/**
	 * Sets the header insertion value.
	 *
	 * @param headerInsertionValue
	 *            the new header insertion value
	 */
	private static void setHeaderInsertionValue(final boolean headerInsertionValue) {
		mqHeaderInsertionFlag = headerInsertionValue;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "Header Insertion value set at: "
					+ mqHeaderInsertionFlag);
		}
	}

	/**
	 * Sets the header read value.
	 *
	 * @param headerReadValue
	 *            the new header read value
	 */
	private static void setHeaderReadValue(final boolean headerReadValue) {
		mqHeaderReadFlag = headerReadValue;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "Header Read value set at: "
					+ headerReadValue);
		}
	}

	/**
	 * Sets the handshake user id value.
	 *
	 * @param handshakeUserIdValue
	 *            the new handshake user id value
	 */
	private static void setHandshakeUserIdValue(final String handshakeUserIdValue) {
		handshakeExtractUserIdValue = handshakeUserIdValue;
		// Matching is case-insensitive, so "Enable" and "ENABLE" turn extraction on. Any other
		// value, including null, turns it off.
		if ("enable".equalsIgnoreCase(handshakeExtractUserIdValue)) {
			extractUserid = true;
		} else	{
			extractUserid = false;
		}
	}

	/**
	 * Sets the connect agent to queue manager value.
	 *
	 * @param queueManagerConnectionValue
	 *            the new connect agent to queue manager value
	 */
	private static void setConnectAgentToQueueManagerValue(
			final boolean queueManagerConnectionValue) {
		mqQueueManagerConnection = queueManagerConnectionValue;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "MQ Java Agent to Queue Manager Connection set at: "
					+ queueManagerConnectionValue);
		}
	}
	
	private static void setQueueManagerMaxConnectionForCrossProcess(final int queueManagerMaxCount) {
		queueManagerMaxConnectionsForCrossProcess = queueManagerMaxCount;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "Max number of Queue Manager connections set at: "
					+ queueManagerMaxConnectionsForCrossProcess);
		}
	}
	
	private static void setQueueManagerNamesMapSize (final int queueManagerNamesSize) {
		queueManagerNamesMapSize = queueManagerNamesSize;
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "QueueManager names map size set at: "
					+ queueManagerNamesMapSize);
		}
		
	}

	/**
	 * Sets the exclude queue manager list.
	 *
	 * @param queueManagerList
	 *            the new exclude queue manager list
	 */
	private static void setExcludeQueueManagerList(final Set<String> queueManagerList) {
		// This clears the previous set object before replacing the reference. The new set is kept
		// as given, not copied.
		excludedQueueManagerList.clear();
		excludedQueueManagerList = queueManagerList;

		// Call rebuildExcludeQueuesRegexMap after this to rebuild the regex map for the new list;
		// this setter does not do it.
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "MQ Java Agent to Queue Manager Connection set at: "
					+ queueManagerList);
		}

	}

	/**
	 * Gets the Decrypted String for enryptedPassword.
	 *
	 * @param encryptedPassword
	 *            the encrypted password
	 * @return the decrypted string, or null if decryption fails
	 */
	private static String getDecryptedString(final String encryptedPassword)
	{
		String plainText = null;
		try {
			plainText = AgentConfigFactory.instance().getDecryptedString(encryptedPassword);

		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), "Failed to decrypt the password");
			logger.debug(e);
		}
		return plainText;
	}

		/**
		 * Replace back slash.
		 *
		 * @param string the string
		 * @return the string
		 */
		private static String replaceBackSlash (final String string)
    {
        // Consecutive, leading and trailing backslashes produce no empty tokens, so they collapse.
        // For example, "\\a\\\\b\\" becomes "a/b" on Unix, and a leading "\\" root is lost.
        StringTokenizer st = new StringTokenizer(string, "\\");
            // A string made only of backslashes, or an empty one, is returned unchanged.
            if (!st.hasMoreTokens()) {
                return string;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(st.nextToken());
            while (st.hasMoreTokens()) {
                sb.append(File.separator).append(st.nextToken());
            }
            return sb.toString();
    }
	
	/**
	 * Rebuilds the exclude queue regex map from the
	 * "&lt;queue manager name&gt;.exclude.queues.regex" agent properties of the
	 * excluded queue managers.
	 */
	public static void rebuildExcludeQueuesRegexMap() {
		
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), "Excluded Queue Manager List: "
					+ excludedQueueManagerList);
		}
		// The map is cleared before it is rebuilt. Queue managers removed from the exclude list
		// therefore lose their patterns; shouldExcludeQueue holds the map's lock over the rebuild
		// and its lookup.
		excludeQMQueuesRegexMap.clear();
		String qmName = null;
		String queueRegex = null;
		Pattern queuePattern = null;
		String propertyName = null;

		final Iterator<String> itr = excludedQueueManagerList.iterator();
		while (itr.hasNext()) {
			qmName = itr.next();
			// The property name has the form "<qm>.exclude.queues.regex", so for example QM1 reads
			// "QM1.exclude.queues.regex".
			propertyName = qmName + "." + MQ_EXCLUDE_QUEUE_REGEX_PROPERTY_KEY;
			queueRegex = fAgent.IAgent_getIndexedProperties().getProperty(propertyName);

			// Queue managers with a blank name or no regex are skipped, so their queues are not
			// filtered by a pattern.
			if (qmName != null && qmName.trim().length() != 0 && queueRegex != null
					&& queueRegex.trim().length() != 0) {
				// An invalid regex is logged and skipped; the other queue managers are still loaded.
				try {
					queuePattern = Pattern.compile(queueRegex);
				} catch (PatternSyntaxException e) {
					logger.warn(MQPPLog.getModule(), "Invalid regex in property " + propertyName + ": " + e.getMessage());
					continue;
				}
				excludeQMQueuesRegexMap.put(qmName, queuePattern);
				logger.info(MQPPLog.getModule(),
						"Loaded queue manager(s) exclude queue(s) regex property (<queue manager name>|<queue name regex>) tracing.exclude.queues.regex: "
								+ excludeQMQueuesRegexMap);

			}
		}
	}
}
