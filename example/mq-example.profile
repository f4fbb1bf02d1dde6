# introscope.agent.mq.* settings the example's stand-in agent reads, as an agent profile would.
introscope.agent.mq.crossprocesstracing.enabled=true
introscope.agent.mq.handshake.mqagent.id=42
introscope.agent.mq.mqmonitor.mqagent.id.list=MQMON1
introscope.agent.mq.handshake.qm.host=localhost
introscope.agent.mq.handshake.qm.port=1414
introscope.agent.mq.handshake.qm.channelname=
introscope.agent.mq.handshake.queue=CA_WILY_HANDSHAKE
introscope.agent.mq.sysviewtracing.enabled=true
introscope.agent.mq.tracing.exclude.queuemanager.list=QM1
QM1.exclude.queues.regex=PAYROLL\\..*
