/*
 * Resolves IBM MQ queue manager names for the agent, loading com.ibm.mq.MQQueueManager by
 * reflection through the traced object's class loader and caching that class, its constructors and
 * its disconnect method in static fields. getQueueManagerDetailFromMQManConnJ11 reads a managed
 * connection's properties, forms a host|port key and, on a cache miss, opens a short-lived queue
 * manager, asks getQMName for its name and disconnects it. A failed connection is stored as a
 * timestamped marker, so that host is not retried for fifteen minutes. getQueueManagerObject opens
 * a queue manager in binding or client mode and hands it to the caller. disconnectQueueManager
 * closes a queue manager, and configured sizes limit how far the name caches grow.
 */
package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.logger.MQPPLog;
import com.ca.apm.agent.extension.mq.tracer.TraceProperties;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility Class for MQManaged Connection
 */
public final class CAQueueManagerUtils implements MQClassConstants {
	private static final String CLASS_NAME = "CAQueueManagerUtils.";
	/**
	 * Taken from the first traced object's class loader and reused for later calls.
	 */
	private static ClassLoader classLoader = null;
	private static Class<?> cls_MQQueueManager = null;
	private static Constructor<?> constructor_MQQueueManager = null;
	private static Constructor<?> constructor_BindingMQQueueManager = null;
	private static Method mMQQueueManager_disconnect = null;
	private static IModuleFeedbackChannel logger = MQPPLog.getLogger();

	/**
	 * Maps "host|port" to a real name, or to the unavailable marker followed by the failure time
	 * in milliseconds.
	 */
	private static ConcurrentHashMap<String, String> queueManagerNamesMap = new ConcurrentHashMap<String, String>();

	private static String QM_UNAVAILABLE_INDICATOR = "CA_WILY_QM:";
	/**
	 * Age a marker must pass before the host is tried again: 15 × 60 × 1000 = 900,000 ms.
	 */
	private static final long QM_UNAVAILABLE_CLEANUP_INTERVAL = 15 * 60 * 1000; // (15
																				// mins)

	// Weakly keyed by queue manager object, so an entry goes with its queue manager.
	private static Map<Object, String> mQueueManagersMap = Collections.synchronizedMap(new WeakHashMap<Object, String>());

	/**
	 * Returns "" when the properties field is null, when host or port is blank, or while a failed
	 * host is inside its retry interval. Returns "Default" once the cache is full. A failure to
	 * open the connection is recorded as a marker and rethrown.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getQueueManagerDetailFromMQManConnJ11(
			Object mqManagedConnectionObject) throws Exception {
		String qmName = "";
		Hashtable props = new Hashtable();
		Class<?> mqManagedConnectionClass = mqManagedConnectionObject
				.getClass();
		Object mqQueueManagerObject = null;
		// Both values are checked because getQueueManagerObject can set classLoader without
		// looking up this two-argument constructor.
		if (((classLoader == null) || (constructor_MQQueueManager == null))) {
			classLoader = mqManagedConnectionClass.getClassLoader();
			cls_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false,
					classLoader);
			constructor_MQQueueManager = cls_MQQueueManager.getConstructor(
					new Class[] { String.class, Hashtable.class });
		}

		props = (Hashtable) ReflectionUtils.getFieldValueOfObject(
				mqManagedConnectionClass, mqManagedConnectionObject,
				"properties");

		if (props != null) {
			// A missing entry stays null, so the checks below skip the lookup.
			String hostname = props.get("hostname") == null ? null : String.valueOf(props.get("hostname"));
			String port = props.get("port") == null ? null : String.valueOf(props.get("port"));

			// With the bindings transport a blank host becomes localhost, but a port is still
			// needed to form the key.
			if (((hostname == null) || (hostname.trim().length() == 0))
					&& "MQSeries Bindings".equals(props.get("transport"))) {
				hostname = "localhost";
			}

			if ((hostname != null) && (hostname.trim().length() != 0)
					&& (port != null) && (port.trim().length() != 0)) {
				// For example, host mqhost and port 1414 give the key "mqhost|1414".
				String hostPortKey = hostname + "|" + port;
				qmName = queueManagerNamesMap.get(hostPortKey);

				if (logger.isDebugEnabled(MQPPLog.getModule())) {
					logger.debug(
							MQPPLog.getModule(),
							CLASS_NAME
									+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject) "
									+ "Queue Manager Name from Cache: " + qmName
									+ " for " + hostPortKey);
				}

				// A cached real name is reused. Once the cache reaches its configured size, no new
				// connection is made and any other host and port gets "Default".
				if (((qmName != null) && (qmName.trim().length() != 0) && (!qmName
						.startsWith(QM_UNAVAILABLE_INDICATOR)))
						|| (queueManagerNamesMap.size() >= TraceProperties.queueManagerNamesMapSize
								.intValue())) {
					// A missing, blank or marker entry gets here only because the cache is full,
					// so it becomes "Default" without connecting.
					if ((qmName == null) || (qmName.trim().length() == 0)
							|| qmName.startsWith(QM_UNAVAILABLE_INDICATOR)) {
						logger.warn("QM name will not be retrieved by connecting to MQ server as queueManagerNamesMap size reached max count."
								+ "Please increase the size by setting introscope.agent.mq.queuemanager.map.size property");
						qmName = "Default";
					}
				} else {
					// The client-mode constructor gets an empty name together with the
					// connection's own properties.
					Object[] arg = new Object[2];
					arg[0] = new String("");
					arg[1] = props;

					try {
						if ((qmName != null)
								&& (qmName.startsWith(QM_UNAVAILABLE_INDICATOR))) {
							// The marker's suffix is the failure time. A marker written at
							// 1,000,000 is retried only once the current time exceeds 1,900,000;
							// before that the method returns "".
							long lastTimeStampCheck = Long
									.parseLong(qmName.substring(qmName
											.indexOf(QM_UNAVAILABLE_INDICATOR)
											+ QM_UNAVAILABLE_INDICATOR.length()));

							if (System.currentTimeMillis() - lastTimeStampCheck > QM_UNAVAILABLE_CLEANUP_INTERVAL) {
								mqQueueManagerObject = constructor_MQQueueManager
										.newInstance(arg);
							} else {
								qmName = "";
							}
						} else {
							mqQueueManagerObject = constructor_MQQueueManager
									.newInstance(arg);
						}
					} catch (Exception e) {
						// Any failure in the try, including a suffix that does not parse as a
						// long, rewrites the marker with the current time, closes any connection
						// already made and rethrows.
						logger.warn(
								MQPPLog.getModule(),
								CLASS_NAME
										+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject) Could not connect to queue manager at "
										+ hostPortKey);
						queueManagerNamesMap.put(hostPortKey,
								QM_UNAVAILABLE_INDICATOR
										+ System.currentTimeMillis());
						disconnectQueueManager(mqQueueManagerObject);
						throw e;
					}

					if (mqQueueManagerObject != null) {
						try {
							// A null name is stored as "", which the check above treats as
							// missing, so the next call for this key connects again.
							qmName = getQMName(mqQueueManagerObject);
							if (qmName == null) {
								qmName = "";
							}
							queueManagerNamesMap.put(hostPortKey, qmName);
						} finally {
							// The probe connection is always closed, and dropped from the name
							// cache, even if reading the name fails.
							mQueueManagersMap.remove(mqQueueManagerObject);
							disconnectQueueManager(mqQueueManagerObject);
							mqQueueManagerObject = null;
						}
					}
				}
			}
			if (logger.isDebugEnabled(MQPPLog.getModule())) {
				logger.debug(MQPPLog.getModule(), CLASS_NAME
						+ "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject) "
						+ "Queue Manager Name: " + qmName);
			}
		}

		return qmName;
	}

	/**
	 * Returns the cached name for this queue manager object, or reads it with getAttributeString
	 * and caches it while the cache is under its limit. A full cache gives "Default" and a null
	 * object gives "". If the read throws, the error is logged and the method returns what qmName
	 * held at that point, which can be null or "".
	 */
	public static String getQMName(Object mqQueueManagerObject) {
		String qmName = "";
		try {
			if (mqQueueManagerObject != null) {
				qmName = mQueueManagersMap.get(mqQueueManagerObject);

				if (((qmName == null) || (qmName.length() == 0))
						&& (mQueueManagersMap.size() < TraceProperties.queueManagerNamesMapSize
								.intValue())) {

					Object[] arglist = { new Integer(2015),
							new Integer(48) };
					qmName = (String) ReflectionUtils.invokeMethodOnObject(
							mqQueueManagerObject, "getAttributeString",
							new Class[] { Integer.TYPE, Integer.TYPE },
							arglist);
					// Trimmed before caching, so callers never see surrounding whitespace.
					qmName = qmName != null ? qmName.trim() : qmName;
					mQueueManagersMap.put(mqQueueManagerObject, qmName);
				} else if ((qmName == null) || (qmName.length() == 0)) {
					logger.warn("QM name will not be retrieved by connecting to MQ server as queueManagerNamesMap size reached max count."
							+ "Please increase the size by setting introscope.agent.mq.queuemanager.map.size property");
					// A name not in the cache once it is at its limit is "Default".
					qmName = "Default";
				}
			}
		} catch (Exception e) {
			logger.warn(MQPPLog.getModule(), CLASS_NAME
					+ "getQMName(mqQueueManagerObject) ", e);
		}
		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), CLASS_NAME
					+ "getQMName(mqQueueManagerObject) " + "Queue Manager Name: "
					+ qmName);
		}
		return qmName;
	}

	/**
	 * Instantiates a new Queue Manager Object from the given properties,
	 * using binding mode or client mode as configured.
	 */
	@SuppressWarnings("unchecked")
	public static Object getQueueManagerObject(Object mqjmsobject,
			Map<Object, Object> props, String queueName) {
		// Returns null when either argument is null, when QueueRepository.queueVOsMap has reached
		// the cross-process connection limit, or when loading or connecting fails. The returned
		// connection is neither cached nor closed here.
		Object qmgrObj = null;

		if ((mqjmsobject != null) && (props != null)) {
			try {
				// Only the class is loaded here; each constructor is looked up the first time its
				// mode is used.
				if (classLoader == null) {
					classLoader = mqjmsobject.getClass().getClassLoader();
					cls_MQQueueManager = Class.forName(
							"com.ibm.mq.MQQueueManager", false, classLoader);
				}

				String connectionMode = (String) props.get("TRANSPORT_MODE");

				if (CAMQUtils.MQCONN_BINDING_MODE
						.equals(connectionMode)) {
					if (constructor_BindingMQQueueManager == null) {
						constructor_BindingMQQueueManager = cls_MQQueueManager
								.getConstructor(new Class[] { String.class });
					}

					// Binding mode connects by name alone. A missing QUEUEMANAGER_NAME makes new
					// String(qmName) throw, and the catch below logs it and returns null.
					String qmName = (String) props.get("QUEUEMANAGER_NAME");

					if (QueueRepository.queueVOsMap.size() < TraceProperties.queueManagerMaxConnectionsForCrossProcess
							.intValue()) {
						Object[] arg = new Object[1];
						arg[0] = new String(qmName);

						qmgrObj = constructor_BindingMQQueueManager
								.newInstance(arg);
					} else {
						logger.info(
								MQPPLog.getModule(),
								CLASS_NAME
										+ "getQueueManagerObject(mqjmsobject,props) "
										+ "queueVOsMap reached max count of "
										+ "500"
										+ "." + "MQ extension will not be generating transaction trace for put operation even though CPT is true"
										+ "Set " + "introscope.agent.mq.queuemanager.connection.count" + " to increase the map size");
					}
				} else {
					if (constructor_MQQueueManager == null) {
						constructor_MQQueueManager = cls_MQQueueManager
								.getConstructor(new Class[] { String.class,
										Hashtable.class });
					}
					// Copied because the client-mode constructor takes a Hashtable. putAll throws
					// on a null key or value, and the catch reports that.
					Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
					properties.putAll(props);

					if (QueueRepository.queueVOsMap.size() < TraceProperties.queueManagerMaxConnectionsForCrossProcess
							.intValue()) {
						Object[] arg = new Object[2];
						arg[0] = new String("");
						arg[1] = properties;
						qmgrObj = constructor_MQQueueManager.newInstance(arg);
					} else {
						logger.info(
								MQPPLog.getModule(),
								CLASS_NAME
										+ "getQueueManagerObject(mqjmsobject,props) "
										+ "queueVOsMap reached max count of "
										+ "500"
										+ "." + "MQ extension will not be generating transaction trace for put operation even though CPT is true"
										+ "Set " + "introscope.agent.mq.queuemanager.connection.count" + " to increase the map size");
					}
				}
			} catch (Exception e) {
				logger.warn(MQPPLog.getModule(),
						CLASS_NAME
								+ "getQueueManagerObject(mqjmsobject,props) ",
						e);
				// Closes any connection made before the failure; when none was made, the null is
				// ignored.
				disconnectQueueManager(qmgrObj);
			}
		}

		if (logger.isDebugEnabled(MQPPLog.getModule())) {
			logger.debug(MQPPLog.getModule(), CLASS_NAME
					+ "getQueueManagerObject(mqjmsobject,props) qmgrObj: "
					+ qmgrObj);
		}

		return qmgrObj;
	}

	/**
	 * Calls disconnect by reflection, using a Method looked up from the first object's class and
	 * cached. A null argument is ignored, and failures are only logged.
	 */
	public static void disconnectQueueManager(Object mqQueueManager) {
		if (mqQueueManager != null) {
			Class<?> mqQueueManagerClass = mqQueueManager.getClass();

			try {
				if (mMQQueueManager_disconnect == null) {
					mMQQueueManager_disconnect = mqQueueManagerClass
							.getMethod("disconnect");
				}
				mMQQueueManager_disconnect.invoke(mqQueueManager);
				mqQueueManager = null;
			} catch (Exception e) {
				logger.warn(MQPPLog.getModule(),
						CLASS_NAME + "disconnectQueueManager(mqQueueManager) ",
						e);
			}
		}
	}
}
