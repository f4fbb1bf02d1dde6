/* Stand-in for the APM agent's API (the host program can't be had here): a service the agent starts. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

	int IAgentService_getServiceVersion();

	void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
