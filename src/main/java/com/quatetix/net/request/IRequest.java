package com.quatetix.net.request;

import java.util.logging.Logger;

/**
 * 请求信息
 */
public interface IRequest {
	/**
	 * 编码
	 */
	public void encode();

	/**
	 * 获取命令的编码序号
	 * 
	 * @return
	 */
	public int getCommand();

	/**
	 * 获取请求消息字节数组
	 * 
	 * @return 请求消息字节数组
	 */
	public byte[] getRequestMsg();

	/**
	 * 获取任务序列号
	 * 
	 * @return
	 */
	public int getTaskSN();

	/**
	 * 获取命令内容的有效长度
	 * 
	 * @return
	 */
	public int getTotalLength();

	/**
	 * 记录日志
	 * 
	 * @param logger
	 */
	public void recordLog(Logger logger);
}
