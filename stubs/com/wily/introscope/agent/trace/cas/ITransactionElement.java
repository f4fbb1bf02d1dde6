/* Stand-in for the APM agent's API (the host program can't be had here): an element of a transaction trace (type only). */
package com.wily.introscope.agent.trace.cas;

public interface ITransactionElement {
}
