/*
 * Keeps a synchronized list of live requests and runs each registered one on its own daemon
 * thread. Requests must also be Runnable, because createThread casts them, and they leave the list
 * through unregister.
 */
package com.hpplay.sdk.source.protocol.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**线程请求分发器
 * 
 * 提供一些可以被继承的方法，使用方便。
 */
public class ThreadRequestDispatcher implements RequestDispatcher {

	protected long requestCount;
	
	private final List<Stoppable> requests = Collections.synchronizedList(new ArrayList<Stoppable>());
	
	/**
	 * 依次停止所有的请求
	 */
	@Override
	public void stopAll() {
		// Iterates over a copy because each stop() may call unregister and change the list.
		Iterator<?> i = new ArrayList<Stoppable>(requests).iterator();
		while (i.hasNext()) {
			final Stoppable request = (Stoppable) i.next();
			request.stop();
		}
	}
	
	/**
	 * 从请求列表中移除给定的请求
	 */
	@Override
	public void unregister(final Stoppable request) {
		requests.remove(request);
	}


	public List<Stoppable> getRequests() {
		return requests;
	}
	/**
	 * 将给定的请求添加到分发器的请求队列中并且为此次请求创建一个新的线程。
	 * 
	 * @param request 此次请求
	 */
	@Override
	public void register(Stoppable request) {
		requestCount++;
		requests.add(request);
		// Adding to the list before the start means a request that stops at once can still
		// unregister itself.
		Thread thread = createThread(request);
		thread.start();
	}
	
	/**
	 * 为请求创建守护线程，并返回。
	 * 
	 * @param request 要执行的请求
	 * @return 创建的线程
	 */
	protected Thread createThread(final Stoppable request) {
		final Thread thread = new Thread((Runnable) request);
		thread.setDaemon(true);
		thread.setName("Request thread  " + requestCount);
		return thread;
	}
}
