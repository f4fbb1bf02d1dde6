package com.ca.apm.agent.extension.mq.tracer;

/**
 * Marker shared by the MQ and JMS transaction tracers.
 */
public interface MQTransactionTracerConstants {
}
