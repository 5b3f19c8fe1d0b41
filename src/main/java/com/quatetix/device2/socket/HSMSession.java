/*
 * Holds one HSMSocket per configured HSM and spreads work across them. The constructor logs in to
 * each device, marks any failure unavailable and starts a RepairPool daemon for it, and throws
 * only when none connect. getHsmSocket picks the least-loaded usable socket and raises its shared
 * count, so each call must be paired with releaseHsmSocket.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.bean.HSMInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class HSMSession {

	private Logger logger = GlobalData.log;
	private int size = 0;

	/**
	 * Slot i matches server i in the profile. customerCount is static, so every session shares the
	 * per-device load counts.
	 */
	private HSMSocket[] sockets = new HSMSocket[Profile.MAX_HSM_COUNT]; // 最多10个加密机连接
	/* 最多连接10个加密机 */
	private static AtomicInteger[] customerCount = new AtomicInteger[Profile.MAX_HSM_COUNT];
	
	/**
	 * Cursor for getEverySocket only; the load-balancing path does not use it.
	 */
	private int cnt = 0;

	public HSMSession(Profile profile) throws CryptoException {
		List<HSMInfo> allHsm = profile
				.getServer();
		size = allHsm.size();
		boolean connect = false;
		String errInfo = null;
		for (int i = 0; i < allHsm.size(); i++) {
			HSMInfo info = allHsm.get(i);
			// The first session to reach an index creates its count, and every later session
			// shares it.
			if (customerCount[i] == null)
				customerCount[i] = new AtomicInteger();
			try {
				sockets[i] = new HSMSocket(profile, info, i);
				sockets[i].login();
				connect = true;
			}  catch (Exception e) {
				// 登陆失败 或异常，准备异步重连
				errInfo = e.getMessage();
				logger.log(Level.SEVERE,
						"HSMSession -[" + i + "]- IP:( "
								+ info.getIp() + " )," + "cant connect.", e);
				// Status 1 keeps this slot out of getMinHsmIndex while the status stays 1.
				sockets[i].setStatus(1); // HSM不可用
				try {
					logger.info("info: new Thread.RepairPool(hsmSocket)).start(), ip="
							+ sockets[i].getIp()
							+ " status="
							+ sockets[i].getStatus());
					RepairPool repairTask = new RepairPool(sockets[i]);
					Thread repairThread = new Thread(repairTask);
					repairThread.setDaemon(true);
					repairThread.setName("RepairPool");
					repairThread.start();
				} catch (Exception e1) {
					// 建立池错误
					close();
					logger.severe("error: create RepairPool Thread failed! ip="
							+ sockets[i].getIp() + e1.getMessage());
					throw new CryptoException(e1.getMessage()); 
				}
			}
		}
		
		// One successful login is enough. If every login fails, the message of the last failure is
		// thrown.
		if (!connect) {
			close();
			logger.log(Level.SEVERE, errInfo);
			throw new CryptoException(errInfo); 
		}

	}

	public void repair() throws HSMSocketException {
		logger.info("repair");
		for (int i = 0; i < getSize(); i++) {
			sockets[i].repair(0L);

		}
		logger.info("repair->return");
	}

	public HSMSocket getHsmSocket() {
		return sockets[getMinHsmIndex()];
	}

	/**
	 * Round robin that leaves load counts alone: with size 3, successive calls return slots 0, 1,
	 * 2, 0.
	 */
	public HSMSocket getEverySocket() {
		HSMSocket socket = sockets[cnt];
		cnt = (cnt + 1) % getSize();
		return socket;
	}

	public void releaseHsmSocket(HSMSocket socket) {

		customerCount[socket.getIndexOfSession()].decrementAndGet();
	}

	/**
	 * Collects usable slots with their counts, sorts them by count in ascending order and takes
	 * the first. TreeMap order plus a stable sort sends ties to the lowest index, so counts {0:2,
	 * 1:1, 2:1} pick slot 1. With no usable slot it falls back to slot 0. The chosen count is
	 * incremented before returning.
	 */
	private synchronized int getMinHsmIndex() {
		int minIndex = 0;
		Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
		int count = size;
		for (int i = 0; i < count; i++) {
			if(sockets[i]!=null){
			// A deleted slot is closed, and its shared count is reset on every call.
			if(sockets[i].getStatus()==3){ // 已删除
				sockets[i].close();
				customerCount[i]=new AtomicInteger();
			} else if (sockets[i].getStatus() != 1) {   // 如果状态不是不可用
				int cusCount = customerCount[i].get();
				map.put(i, cusCount);
			} 
			}
		}
		if (!map.isEmpty()) {// 最优加密机集合不为空
			List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(
					map.entrySet());
			// 升序排序
			Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
				public int compare(Map.Entry<Integer, Integer> o1,
						Map.Entry<Integer, Integer> o2) {
					return o1.getValue().compareTo(o2.getValue());
				}
			});

			Iterator<Map.Entry<Integer, Integer>> iterator = list.iterator();
			if (iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				minIndex = entry.getKey();
			}
		}
		customerCount[minIndex].incrementAndGet();
		return minIndex;
	}

	public int getSize() {
		return size;
	}

	public void close() {
		for (int i = 0; i < getSize(); i++) {
			sockets[i].close();
		}
	}

	public  HSMSocket addHsm(Profile configFile,int sessionIndex, int index) {
		// The new socket starts unavailable. size grows only when the slot was empty; otherwise
		// the old socket is replaced.
		HSMInfo info = configFile.getServer().get(index);
		if(customerCount[sessionIndex]==null)
		  customerCount[sessionIndex]=new AtomicInteger();
		HSMSocket socket=new HSMSocket(configFile,info, index);
		socket.setIndexOfSession(sessionIndex);
		socket.setStatus(1); // HSM不可用
		if(sockets[sessionIndex]==null)//说明这个连接池,原来没有这么多加密机
		size++;  //连接池大小加1
		sockets[sessionIndex]=socket;//加入
		return socket;
	}

	public void changeDelState(int index) {
		// The next getMinHsmIndex call closes this socket and resets its count.
		sockets[index].setStatus(3); // 标记为已删除
	}
}
