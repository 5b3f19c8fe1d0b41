/*
 * Declares the reply side of a request: an implementation is filled by decode, from a byte array
 * or an input stream, and then read through accessors for the return code, success flag, task
 * serial number, total length, error text and up to three byte-array payloads.
 */
package com.quatetix.net.response;

import java.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IResponse {

	/**
	 * 返回错误信息
	 * 
	 * @return
	 */
	public String getErrorInfo();

	public byte[] getResponseData();

	public byte[] getResponseData2();

	public byte[] getResponseData3();

	/**
	 * 返回返回码
	 * 
	 * @return
	 */
	public int getResponseCode();

	/**
	 * 获取任务序列号
	 * 
	 * @return
	 */
	public int getTaskSN();

	/**
	 * 整个数据包的总长度
	 * 
	 * @return
	 */
	public int getTotalLength();

	/**
	 * 判断是否成功
	 * 
	 * @return
	 */
	public boolean isSuccess();

	/**
	 * 记录响应日志
	 * 
	 * @param logger
	 */
	public void recordLog(Logger logger);

	/**
	 * 把其中byte[]的数据返回出来
	 * 
	 * @return
	 */
	public List<byte[]> toList();

	/**
	 * 从字节数组解码
	 * 
	 * @param bs
	 */
	public void decode(byte[] bs);

	/**
	 * 从输入流解码
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	public void decode(InputStream inputStream) throws IOException;

}
