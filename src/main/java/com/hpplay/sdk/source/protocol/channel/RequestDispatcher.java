package com.hpplay.sdk.source.protocol.channel;

/**
 * 每一个连接，启动一个线程，完成用户请求。管理这些请求的接口，就是本类的作用。
 */

public interface RequestDispatcher {
	
	/**
	 * 添加给定的请求到请求列表
	 * 
	 * @param request 要添加的请求
	 */
	public void register(Stoppable request);

	/**
	 * 从请求列表中移除给定的请求
	 * 
	 * @param request 要移除的请求
	 */
	public void unregister(Stoppable request);

	/**
	 * 停止所有的请求
	 */
	public void stopAll();
}
