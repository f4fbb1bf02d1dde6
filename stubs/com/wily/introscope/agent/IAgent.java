/* Stand-in for the APM agent's API (the host program can't be had here): the agent as its extensions see it. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.trace.ComponentTracer;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.util.adt.ConcurrentMapFactory;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.Properties;

public interface IAgent {

	IsengardServerConnectionManager IAgent_getIsengardServerConnection();

	ConfigurationManager IAgent_getConfigurationManager();

	Object IAgent_getStringLocalizer();

	Properties IAgent_getIndexedProperties();

	ConcurrentMapFactory IAgent_getConcurrentMapFactory();

	ComponentTracer IAgent_getComponentTracer();

	/** The agent's repository (metric) of that name: made on the first call, the same object after. */
	IRepository IAgent_getRepository(String metricName);
}
