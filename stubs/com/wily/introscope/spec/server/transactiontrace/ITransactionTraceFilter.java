/* Stand-in for the APM agent's API (the host program can't be had here): a transaction-trace filter (type only). */
package com.wily.introscope.spec.server.transactiontrace;

public interface ITransactionTraceFilter {
}
