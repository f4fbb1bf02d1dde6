/* Stand-in for the APM agent's API (the host program can't be had here): a blame point of a transaction (type only). */
package com.wily.introscope.agent.trace.cas;

public interface IBlameTransactionElement {
}
