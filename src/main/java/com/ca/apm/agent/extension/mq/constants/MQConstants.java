/*
 * Central holder for the MQ extension's configuration: property keys, mostly under the
 * introscope.agent.mq prefix, each next to its default value, plus fixed strings for handshake
 * settings, JSSE system properties, SOAP correlation-id tags and metric path segments. One mutable
 * table, cipherMap, is filled by the static initializer when the class is first loaded. It maps
 * channel cipher spec names to suite names prefixed with SSL_.
 */
package com.ca.apm.agent.extension.mq.constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly; every
 * member is reached through the class name.
 */
public abstract class MQConstants {
    /**
     * Public, static and not final: a single map shared by the whole class loader, filled once by
     * the static block at the end of the class; a lookup with a name that is not listed returns
     * null.
     */
    public static Map<String, String> cipherMap = new HashMap<String, String>();
    /**
     * Cross-process tracing stays off unless this property is set, because the paired default is
     * false.
     */
    public static final String MQ_CROSS_PROCESS_TRACING_PROPERTY = "introscope.agent.mq.crossprocesstracing.enabled";
    public static final boolean MQ_CROSS_PROCESS_TRACING_PROPERTY_DEFAULT_VAL = false;
    public static final String MQ_HANDSHAKE_MQAGENT_ID_LIST_PROPERTY = "introscope.agent.mq.mqmonitor.mqagent.id.list";
    /**
     * The handshake host, port, channel, queue, character set, SSL and cipher spec keys that
     * follow each have a default declared further down, for example localhost and 1414.
     */
    public static final String MQ_HANDSHAKE_MQAGENT_ID_PROPERTY = "introscope.agent.mq.handshake.mqagent.id";
    public static final String MQ_HANDSHAKE_QM_HOST_PROPERTY = "introscope.agent.mq.handshake.qm.host";
    public static final String MQ_HANDSHAKE_QM_PORT_PROPERTY = "introscope.agent.mq.handshake.qm.port";
    public static final String MQ_HANDSHAKE_QM_CHANNEL_PROPERTY = "introscope.agent.mq.handshake.qm.channelname";
    public static final String MQ_HANDSHAKE_QUEUE_PROPERTY = "introscope.agent.mq.handshake.queue";
    public static final String MQ_HANDSHAKE_CHARACTER_SET_PROPERTY = "introscope.agent.mq.handshake.qm.character.set";
    public static final String MQ_HANDSHAKE_SSL_PROPERTY = "introscope.agent.mq.handshake.qm.ssl";
    public static final String MQ_HANDSHAKE_CHANNEL_CIPHERSPEC_PROPERTY = "introscope.agent.mq.handshake.qm.channel.ssl.cipherspec";
    public static final String MQ_TRUSTSTORE_FILE_PATH_PROPERTY = "introscope.agent.mq.truststore.path";
    public static final String MQ_KEYSTORE_PATH_PROPERTY = "introscope.agent.mq.keystore.path";
    public static final String MQ_KEYSTORE_PASS_PROPERTY = "introscope.agent.mq.keystore.password";
    /**
     * Unlike most keys here, the two exclusion regex keys carry no introscope prefix, and this one
     * is the tail of the longer tracing.exclude.queues.regex key declared below.
     */
    public static final String MQ_EXCLUDE_QUEUE_MANAGER_LIST_PROPERTY = "introscope.agent.mq.tracing.exclude.queuemanager.list";
    public static final String MQ_EXCLUDE_QUEUE_REGEX_PROPERTY_KEY = "exclude.queues.regex";
    /**
     * Holds the same string as MQ_QM_CONNECTION_PROPERTY; its default is kept here as a boolean
     * (true) and there as the string "true".
     */
    public static final String MQ_CREATE_CONNECTION_ENABLED_PROPERTY_KEY = "introscope.agent.mq.qm.connection.create.enable";
    public static final boolean MQ_CREATE_CONNECTION_ENABLED_PROPERTY_KEY_DEFAULT_VAL = true;
    public static final String MQ_SYSVIEW_TRACING_ENABLED_PROPERTY = "introscope.agent.mq.sysviewtracing.enabled";
    public final static boolean MQ_SYSVIEW_TRACING_ENABLED_PROPERTY_DEFAULT_VAL = false;
    public static final String MQ_HEADER_INSERTION_PROPERTY = "introscope.agent.mq.headerinsertion.enabled";
    public static final boolean MQ_HEADER_INSERTION_PROPERTY_DEFAULT_VAL = true;
    /**
     * The value ends in "enable", while the short key PROPERTY_MQHEADER_READ_ENABLED ends in
     * "enabled", so each must be spelled exactly as written.
     */
    public static final String MQ_HEADER_READ_PROPERTY = "introscope.agent.mq.headerread.enable";
    public static final boolean MQ_HEADER_READ_PROPERTY_DEFAULT_VAL = true;
    public static final String MQ_MAX_CPT_CONNECTIONS_PROPERTY = "introscope.agent.mq.max.cpt.connections";
    /**
     * The default upper bound when MQ_MAX_CPT_CONNECTIONS_PROPERTY is not set.
     */
    public static final Integer MQ_QUEUE_MANAGER_CONNECTION_MAX_COUNT = 500;

    /**
     * Paired with a default of 100, a separate limit from the 500 used for
     * MQ_MAX_CPT_CONNECTIONS_PROPERTY.
     */
    public static final String MQ_QUEUE_MANAGER_CONNECTION_FOR_QMNAME = "introscope.agent.mq.queuemanager.connection.size";
    public static final Integer MQ_QUEUE_MANAGER_CONNECTION_FOR_QMNAME_SIZE = 100;

    /**
     * String forms for comparing raw property values; VALUE_HANDSHAKE_QM_SSL_ENABLE and
     * VALUE_HANDSHAKE_EXTRACT_USERID_ENABLE hold the same text as ENABLE.
     */
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String MQAGENT_PREPEND = "MQClient-";
    public static final String HANDSHAKE_QM_HOST_DEFAULT = "localhost";
    public static final String HANDSHAKE_QM_CHANNEL_DEFAULT1 = "SYSTEM.AUTO.SVRCONN";
    public static final String HANDSHAKE_QM_CHANNEL_DEFAULT2 = "SYSTEM.DEF.SVRCONN";
    /**
     * The default channel is an alias of DEFAULT1, so DEFAULT2 is only an alternative and never
     * the default.
     */
    public static final String HANDSHAKE_QM_CHANNEL_DEFAULT = HANDSHAKE_QM_CHANNEL_DEFAULT1;
    /**
     * Boxed with new Integer, so this object is distinct from other Integer objects holding 1414;
     * value comparison needs equals rather than ==.
     */
    public static final Integer HANDSHAKE_QM_PORT_DEFAULT = new Integer(1414);
    public static final String HANDSHAKE_QUEUE_NAME_DEFAULT = "CA_WILY_HANDSHAKE";
    public static final Integer HANDSHAKE_QM_CHARACTER_SET_DEFAULT = new Integer(819);
    public static final String VALUE_HANDSHAKE_QM_SSL_ENABLE = "enable";
    public static final String VALUE_HANDSHAKE_QM_SSL_DISABLE = "disable";
    /**
     * SSL on the handshake channel is off by default, since this resolves to "disable".
     */
    public static final String HANDSHAKE_QM_SSL_DEFAULT = VALUE_HANDSHAKE_QM_SSL_DISABLE;
    /**
     * Empty by default, meaning no cipher spec is configured unless the property is set.
     */
    public static final String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_DEFAULT = "";
    public static final String MQ_HANDSHAKE_EXTRACT_USERID_PROPERTY = "introscope.agent.mq.handshake.extract.userid";
    public static final String VALUE_HANDSHAKE_EXTRACT_USERID_ENABLE = "enable";
    public static final String PIPE = "|";
    /**
     * The agent-id bounds are not final, so any code can change them at run time; 999999999 has
     * nine digits and fits within int range.
     */
    public static int AGENT_ID_MAX = 999999999;
    public static int AGENT_ID_MIN = 1;
    public static final String MQ_EXCLUDE_QUEUE_REGEX_PROPERTY = "tracing.exclude.queues.regex";
    public static final String MQ_QM_CONNECTION_PROPERTY = "introscope.agent.mq.qm.connection.create.enable";
    public static final String MQ_QM_CONNECTION_DEFAULT = "true";
    /**
     * A sentinel of -1 marks that no character set was configured, so it cannot be confused with a
     * real value such as the default of 819.
     */
    public static final int UNSET_CHAR_SET =       -1;
    /**
     * Platform dependent: "/" on Unix-like systems and "\" on Windows.
     */
    public static final String FILE_SAPARATOR = File.separator;
    /**
     * Standard JSSE system property names that the default SSL context reads for its truststore,
     * keystore and keystore password.
     */
    public static final String javax_net_ssl_trustStore = "javax.net.ssl.trustStore";
    public static final String javax_net_ssl_keyStore = "javax.net.ssl.keyStore";
    public static final String javax_net_ssl_keyStorePass = "javax.net.ssl.keyStorePassword";
    public static final String SYSTEM_PROPERTY_MQAGENTPROFILE = "com.wily.mqpp.mqagentProfile";
    public static final String COR_ID_FOR_SOAP_INVOCATION = "CorIDForSOAPInvocation";
    /**
     * The start string lacks a closing '>', so it matches both "<CorIDForSOAPInvocation>" and a
     * tag carrying attributes; the end string is the full "</CorIDForSOAPInvocation>".
     */
    public static final String SOAP_COR_ID_XML_STARTSTRING = "<"+COR_ID_FOR_SOAP_INVOCATION;
    public static final String SOAP_COR_ID_XML_ENDSTRING = "</"+COR_ID_FOR_SOAP_INVOCATION+">";

    /**
     * Short key forms without the introscope.agent prefix; compare MQ_HEADER_INSERTION_PROPERTY
     * above.
     */
    public static final String PROPERTY_MQHEADER_INSERTION_ENABLED = "mq.headerinsertion.enabled";
    public static final String PROPERTY_MQHEADER_READ_ENABLED = "mq.headerread.enabled";

    /**
     * Metric path segments; each embeds the same "|" separator as PIPE, for example Queues|Dynamic
     * Queues.
     */
    public static final String DYNAMIC_QUEUES = "Queues|Dynamic Queues";
    public static final String DYNAMIC_TOPICS = "Topics|Dynamic Topics";

    public static final String DISTRIBUTION_LIST ="DistributionList";

    static {
        // Runs once at class initialization. Distinct keys may share a value: both DES_SHA_EXPORT
        // and TLS_RSA_WITH_DES_CBC_SHA give SSL_RSA_WITH_DES_CBC_SHA, so the map cannot be
        // reversed one to one.
        cipherMap.put("NULL_MD5", "SSL_RSA_WITH_NULL_MD5");
        cipherMap.put("NULL_SHA", "SSL_RSA_WITH_NULL_SHA");
        cipherMap.put("RC4_MD5_EXPORT", "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        cipherMap.put("RC4_MD5_US", "SSL_RSA_WITH_RC4_128_MD5");
        cipherMap.put("RC4_SHA_US", "SSL_RSA_WITH_RC4_128_SHA");
        cipherMap.put("RC2_MD5_EXPORT", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
        cipherMap.put("DES_SHA_EXPORT", "SSL_RSA_WITH_DES_CBC_SHA");
        cipherMap.put("RC4_56_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
        cipherMap.put("DES_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
        cipherMap.put("TRIPLE_DES_SHA_US", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        cipherMap.put("TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_AES_128_CBC_SHA");
        cipherMap.put("TLS_RSA_WITH_AES_256_CBC_SHA", "SSL_RSA_WITH_AES_256_CBC_SHA");
        cipherMap.put("TLS_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA");
        cipherMap.put("TLS_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        cipherMap.put("FIPS_WITH_DES_CBC_SHA", "SSL_RSA_FIPS_WITH_DES_CBC_SHA");
        cipherMap.put("FIPS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA");
        // For several ECDHE entries the key ends in SHA256 while the value ends in SHA, so the
        // key's suffix does not predict the value's.
        cipherMap.put("ECDHE_ECDSA_3DES_EDE_CBC_SHA256", "SSL_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        cipherMap.put("ECDHE_ECDSA_AES_128_CBC_SHA256", "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        cipherMap.put("ECDHE_ECDSA_AES_128_GCM_SHA256", "SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        cipherMap.put("ECDHE_ECDSA_AES_256_CBC_SHA384", "SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        cipherMap.put("ECDHE_ECDSA_AES_256_GCM_SHA384", "SSL_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        cipherMap.put("ECDHE_ECDSA_NULL_SHA256", "SSL_ECDHE_ECDSA_WITH_NULL_SHA");
        cipherMap.put("ECDHE_ECDSA_RC4_128_SHA256", "SSL_ECDHE_ECDSA_WITH_RC4_128_SHA");
        cipherMap.put("ECDHE_RSA_3DES_EDE_CBC_SHA256", "SSL_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        cipherMap.put("ECDHE_RSA_AES_128_CBC_SHA256", "SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        cipherMap.put("ECDHE_RSA_AES_128_GCM_SHA256", "SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        cipherMap.put("ECDHE_RSA_AES_256_CBC_SHA384", "SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        cipherMap.put("ECDHE_RSA_AES_256_GCM_SHA384", "SSL_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        cipherMap.put("ECDHE_RSA_NULL_SHA256", "SSL_ECDHE_RSA_WITH_NULL_SHA");
        cipherMap.put("ECDHE_RSA_RC4_128_SHA256", "SSL_ECDHE_RSA_WITH_RC4_128_SHA");
        // TLS_-prefixed keys map to the same suite name with an SSL_ prefix, e.g.
        // TLS_RSA_WITH_AES_128_CBC_SHA256 gives SSL_RSA_WITH_AES_128_CBC_SHA256.
        cipherMap.put("TLS_RSA_WITH_AES_128_CBC_SHA256", "SSL_RSA_WITH_AES_128_CBC_SHA256");
        cipherMap.put("TLS_RSA_WITH_AES_128_GCM_SHA256", "SSL_RSA_WITH_AES_128_GCM_SHA256");
        cipherMap.put("TLS_RSA_WITH_AES_256_CBC_SHA256", "SSL_RSA_WITH_AES_256_CBC_SHA256");
        cipherMap.put("TLS_RSA_WITH_AES_256_GCM_SHA384", "SSL_RSA_WITH_AES_256_GCM_SHA384");
        cipherMap.put("TLS_RSA_WITH_NULL_SHA256", "SSL_RSA_WITH_NULL_SHA256");
        cipherMap.put("TLS_RSA_WITH_RC4_128_SHA256", "SSL_RSA_WITH_RC4_128_SHA");
    }
}
