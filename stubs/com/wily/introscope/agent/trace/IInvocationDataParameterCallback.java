/* Stand-in for the APM agent's API (the host program can't be had here): adds trace parameters on request. */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

	void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters);
}
