/*
 * Stand-in for the APM agent's API (the host program can't be had here): the agent itself, made
 * from a profile. It registers itself with AgentShim, keeps its repositories by metric name, and
 * names a traced call's metric through the formatter its tracer's parameters name.
 */
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.trace.ComponentTracer;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.Repository;
import com.wily.util.adt.ConcurrentMapFactory;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.hot.ConfigurationManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Agent implements IAgent {

	private final Properties profile;
	private final ConfigurationManager configurationManager;
	private final IsengardServerConnectionManager serverConnectionManager = new IsengardServerConnectionManager();
	private final ConcurrentMapFactory concurrentMapFactory = new ConcurrentMapFactory();
	private final ComponentTracer componentTracer = new ComponentTracer();
	private final Object stringLocalizer = new Object();
	private final Map<String, INameFormatter> formatters = new ConcurrentHashMap<String, INameFormatter>();
	private final ConcurrentMap<String, IRepository> repositories = new ConcurrentHashMap<String, IRepository>();

	public Agent(Properties profile) {
		this.profile = profile;
		this.configurationManager = new ConfigurationManager(profile);
		AgentShim.setAgent(this);
	}

	public static Agent fromProfile(String path) throws IOException {
		Properties profile = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			profile.load(in);
		} finally {
			in.close();
		}
		return new Agent(profile);
	}

	public IsengardServerConnectionManager getServerConnectionManager() {
		return serverConnectionManager;
	}

	public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
		return serverConnectionManager;
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	public Object IAgent_getStringLocalizer() {
		return stringLocalizer;
	}

	public Properties IAgent_getIndexedProperties() {
		return profile;
	}

	public ConcurrentMapFactory IAgent_getConcurrentMapFactory() {
		return concurrentMapFactory;
	}

	public ComponentTracer IAgent_getComponentTracer() {
		return componentTracer;
	}

	/**
	 * What the agent does before an instrumented call: names the call's metric from the tracer's
	 * "MetricName" template through the formatter its "NameFormatter" parameter names, then starts
	 * the tracer. Returns the metric name.
	 */
	public String startTrace(ITracer tracer, AttributeListing parameters, int slot, InvocationData data)
			throws ReflectiveOperationException {
		String metricName = parameters.get("MetricName");
		String formatterName = parameters.get("NameFormatter");
		if (formatterName != null) {
			INameFormatter formatter = formatters.get(formatterName);
			if (formatter == null) {
				formatter = (INameFormatter) Class.forName(formatterName).newInstance();
				formatters.put(formatterName, formatter);
			}
			metricName = formatter.INameFormatter_format(metricName, data);
		}
		tracer.ITracer_startTrace(slot, data);
		return metricName;
	}

	public IRepository IAgent_getRepository(String metricName) {
		IRepository repository = repositories.get(metricName);
		if (repository == null) {
			IRepository created = new Repository();
			repository = repositories.putIfAbsent(metricName, created);
			if (repository == null) {
				repository = created;
			}
		}
		return repository;
	}
}
