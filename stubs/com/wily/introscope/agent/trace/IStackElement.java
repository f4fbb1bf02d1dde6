/* Stand-in for the APM agent's API (the host program can't be had here): an entry of a trace stack (type only). */
package com.wily.introscope.agent.trace;

public interface IStackElement {
}
