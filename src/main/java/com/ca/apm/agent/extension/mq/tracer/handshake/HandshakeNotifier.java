package com.ca.apm.agent.extension.mq.tracer.handshake;

/**
 * Class is used to inject LOCKOBJECT used for coordination between HandshakeReader and HandshakeWriter.
 * 
 */
public final class HandshakeNotifier {

	// lock object used for coordination between the HandshakeReader and HandshakeWriter.
	public static final Integer LOCKOBJECT = new Integer(2);;

}
