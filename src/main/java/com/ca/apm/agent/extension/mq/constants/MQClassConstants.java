package com.ca.apm.agent.extension.mq.constants;

/**
 * Marker shared by the classes that reach the MQ classes through reflection.
 */
public interface MQClassConstants {
}
