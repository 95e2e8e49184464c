package com.hpplay.sdk.source.protocol.channel;

/**
 * 此接口定义了一个单独的方法，stop，stop被调用后，接口的实现类的行为也就停止了
 */
public interface Stoppable {

	/**
	 * 停止该操作
	 */
	public void stop();
}
