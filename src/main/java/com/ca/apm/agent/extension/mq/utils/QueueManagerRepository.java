package com.ca.apm.agent.extension.mq.utils;

import com.ca.apm.agent.extension.mq.constants.MQClassConstants;
import com.ca.apm.agent.extension.mq.tracer.MQTransactionTracerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches QueueVOs per queue manager and then per queue name. The outer map is weak on the queue
 * manager and inner maps are weak on the name key, so entries can vanish once no other reference
 * holds that string. Both are read and written under the outer map's lock.
 */
public final class QueueManagerRepository implements MQClassConstants{

	// WeakHashMap<QueueName, QueueVO>, key=MQQueueManager
	private static Map<Object, WeakHashMap<String, QueueVO>> qmVOsMap = Collections.synchronizedMap(new WeakHashMap<Object, WeakHashMap<String, QueueVO>>());
	private static List<QueueVO> queuevosList = new CopyOnWriteArrayList<QueueVO>();

	public static QueueVO getQueueVO(Object qmObj, String queueName){
		QueueVO vo = null;

		if (qmObj != null) {
			WeakHashMap<String, QueueVO> queueVOsMap;
			synchronized (qmVOsMap) {
				queueVOsMap = qmVOsMap.get(qmObj);
				if(queueVOsMap != null){
					// A null queueName is a valid WeakHashMap key here; it is looked up like any
					// other name.
					vo = queueVOsMap.get(queueName);
				}
			}
			if (vo == null) {
				vo = createQueueVO(qmObj, queueName);
				if (vo != null) {
					synchronized (qmVOsMap) {
						// The inner map is fetched again because another thread may have created it
						// while the VO was being built.
						queueVOsMap = qmVOsMap.get(qmObj);
						if(queueVOsMap == null){
							queueVOsMap = new WeakHashMap<String, QueueVO>();
						}
						QueueVO vo1 = queueVOsMap.get(queueName);
						if (vo1 == null) {
							// A new String copy is stored as the key, so the entry lives only as
							// long as that copy is reachable elsewhere.
							queueVOsMap.put(new String(queueName), vo);
							qmVOsMap.put(qmObj, queueVOsMap);
						} else {
							vo = vo1;
						}
					}
				}
			}
		}
		return vo;
	}

	/**
	 * Opens a temporary queue to read its attributes, then closes it. Returns null when the queue
	 * cannot be opened.
	 */
	private static QueueVO createQueueVO(Object qmgrObj, String queueName) {
		
		QueueVO queueVO = null;
		Object queue = null;
		boolean tempQueueCreated = false;

		queue=MQTransactionTracerUtil.createTemporaryQueue(qmgrObj, queueName);
		
		if(queue!=null){
			tempQueueCreated=true;
			queueVO = QueueRepository.createQueueVO(queue,queueName);
		}
		
		// Closing happens only after a successful open, so a null queue is never passed to
		// closeQueue.
		if(tempQueueCreated)
			MQTransactionTracerUtil.closeQueue(queue);
				
		return queueVO;
	}
	
	public static Map<Object, WeakHashMap<String, QueueVO>> getQmVOsMap(){
		return qmVOsMap;
	}
	
	public static List<QueueVO> getQueuevosList(){
		return queuevosList;
	}
}
