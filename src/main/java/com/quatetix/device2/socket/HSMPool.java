/*
 * Keeps one process-wide pool of HSMSession objects. initialize builds one session and createPool
 * adds the rest up to the configured pool size. getSession takes the head of the free list and
 * blocks while the list is empty; release puts the session back and wakes the waiters. When
 * maxWaitSize is zero or more, reqNum counts callers admitted and not yet released, and new
 * callers are refused once it reaches poolSize plus maxWaitSize.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class HSMPool {

	Logger logger = GlobalData.log;

	/**
	 * Every session this pool built, free or on loan; finalize closes their sockets.
	 */
	private List<HSMSession> allSessions = new ArrayList<HSMSession>();
	/**
	 * Free sessions only; its monitor is also the lock that getSession waits on and release
	 * notifies.
	 */
	private volatile List<HSMSession> sessions = new ArrayList<HSMSession>();
	private Object reqNumlock = new Object();
	private volatile int reqNum;
	/**
	 * release and releasePool replace this instance, and callers still holding the old reference
	 * keep using the old pool.
	 */
	private static HSMPool pool = new HSMPool();
	private boolean initialize = false;
	private HSMStateListener hsmStateListener = null;
	public Profile profile = null;

	private HSMPool() {

	}

	public static HSMPool getPool() {
		return pool;
	}
    /**
     * 
     * <para><b>中文名</b>：设置异常状态监听对象;</para>
     * <para><b>英文名</b>：setHsmStateListener;</para>
     * <para><b>描述</b>：设置异常状态监听对象;</para>
     *
     * @param hsmStateListener 监听对象
     * @param listenerSleepTime 轮询时间
     */
	public void setHsmStateListener(HSMStateListener hsmStateListener,
			int listenerSleepTime) {
		// A null listener is ignored. A polling thread starts only for a positive sleep time, and
		// it is a daemon so it does not keep the JVM alive.
		if (hsmStateListener != null) {
			this.hsmStateListener = hsmStateListener;
			if (listenerSleepTime > 0) {
				ListenerTask listenerTask = new ListenerTask(listenerSleepTime);
				Thread listenerThread = new Thread(listenerTask);
				listenerThread.setDaemon(true);
				listenerThread.setName("listenerTast");
				listenerThread.start();
			}
		}
	}

	public HSMStateListener getHsmStateListener() {
		return hsmStateListener;
	}

	public List<HSMSession> getAllSessions() {
		return allSessions;
	}

	public void addHsm(Profile configFile,int sessionIndex, int index) {

		HSMSocket socket=null;
		// Each session gets an unavailable socket at slot sessionIndex. socket keeps only the one
		// from the last session, so only that socket gets the repair thread below.
		for (HSMSession session : allSessions) {	
			socket=session.addHsm(configFile,sessionIndex, index);
		}
		// 如果添加的加密机默认是不可用的,则新建一个修复线程
		try {
			RepairPool repairTask = new RepairPool(socket);
			Thread repairThread = new Thread(repairTask);
			repairThread.setDaemon(true);
			repairThread.setName("RepairPool");
			repairThread.start();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public static void release() {
		pool = new HSMPool();
	}

	/**
	 * Runs only while the flag is false, and releaseSessions clears the flag so the pool can be
	 * built again. A failing first session is retried once; a second failure propagates.
	 */
	public synchronized void initialize(Profile profile) throws CryptoException {
		if (!initialize) {
			// Resets the admission count only when the pool is built, so sessions on loan keep
			// their count.
			reqNum = 0;
			try {
				this.profile = profile;
				HSMSession session = new HSMSession(profile);
				sessions.add(session);
				allSessions.add(session);
			} catch (RuntimeException e) {
				HSMSession session = new HSMSession(profile);
				sessions.add(session);
				allSessions.add(session);
			} catch (Exception e) {
				HSMSession session = new HSMSession(profile);
				sessions.add(session);
				allSessions.add(session);
			}
			// Set before the further sessions are made, so releaseSessions closes those already
			// made when one fails.
			initialize = true;
			try {
				createPool();
			} catch (CryptoException e) {
				releaseSessions();
				throw e;
			}
		}
	}

	public HSMSession getSession() throws CryptoException {
		// profile is read here, so initialize must have run first. With poolSize 4 and maxWaitSize
		// 2, reqNum 6 means four holders and two waiters, so the seventh caller is refused. A
		// negative maxWaitSize skips the counting.
		int maxWaitSize = profile.getMaxWaitSize();
		if (maxWaitSize >= 0) {
			synchronized (reqNumlock) {
				int poolSize = profile.getConnectPoolSize();
				String errInfo = String.format("The max wait size is equals maxWaitSize[%d], poolSize = %d, current request number is %d", maxWaitSize,
						poolSize,reqNum);
				logger.log(Level.INFO, errInfo);
				if(reqNum >= poolSize+maxWaitSize) {
					logger.log(Level.SEVERE, errInfo);
					throw new CryptoException(errInfo);
				}
				reqNum++;
			}
		}
		HSMSession session = null;
		synchronized (sessions) {
			// The loop re-checks after each wakeup because another waiter may take the session
			// first. An interrupt ends the wait: the admission is undone and the interrupt kept.
			while (sessions.size() == 0) {
				try {
					sessions.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					if (maxWaitSize >= 0) {
						synchronized (reqNumlock) {
							reqNum--;
						}
					}
					throw new CryptoException("Interrupted while waiting for a session");
				} // 阻塞当前线程，当前线程插入到sessions的等待队列中
			}
			// Taking the head while release appends to the tail hands sessions out in first-in,
			// first-out order.
			session = sessions.remove(0);
		}
		return session;
	}

	public synchronized void release(HSMSession session) {
		synchronized (sessions) {
			sessions.add(session);
			if (sessions.size() >= 1)
				sessions.notifyAll(); // 通知所有等待的线程
		}
		// Decrements only under the same maxWaitSize condition that made getSession count this
		// caller.
		if(profile.getMaxWaitSize() >= 0){
			synchronized (reqNumlock) {
			reqNum--; }
		}
		
	}

	/**
	 * 释放缓存线程池 如果线程池未初始化则返回false 否则释放其中的session并新建线程池
	 */
	public static boolean releasePool() {
		if (!pool.isInitialize())
			return false;
		pool.releaseSessions();
		pool = new HSMPool();
		return true;
	}

	/**
	 * 释放缓存线程池中的session
	 */
	public synchronized boolean releaseSessions() {
		if (initialize) {
			// Closes only the sessions in the free list; sessions on loan at this moment stay
			// open.
			for (int i = 0; i < sessions.size(); i++) {
				HSMSession session = sessions.get(i);
				session.close();
			}
			initialize = false;
		}
		return true;
	}

	public synchronized boolean isInitialize() {
		return initialize;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		ThreadGroup group = Thread.currentThread().getThreadGroup(); // 得到当前线程组
		ThreadGroup parent = null;
		while (true) { // 从子线程组，一直得到根线程组
			parent = group.getParent();
			if (parent != null)
				group = parent;
			else
				break;
		}
		// activeCount is an estimate, so enumerate may leave trailing slots null, and the loop
		// skips those.
		Thread[] threads = new Thread[group.activeCount()]; // 活动线程数
		group.enumerate(threads); // 将得到的活动线程到赋值到threads数组中
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] != null && threads[i].isAlive()) {
				try {

					String groupName = threads[i].getThreadGroup().getName();
					// Repair threads do not tell which pool they serve, so they are stopped only while
					// the current pool holds no sessions they may be repairing.
					if (groupName.equalsIgnoreCase("main") && pool.getAllSessions().isEmpty()) {
						String tname = threads[i].getName();
						// Names shorter than six characters stay whole, so they can never equal
						// repair.
						if (tname.length() >= 6)
							tname = tname.substring(0, 6);
						// 只停止名字前6个字符为repair的线程
						if (tname.equalsIgnoreCase("repair")) {
							threads[i].stop();
						}

					}
				} catch (Throwable e) {
					logger.log(Level.SEVERE,
							"stop thread error:" + e.getMessage(), e);
				}
			}
		}
		while (allSessions.size() > 0) {
			HSMSession session = allSessions.remove(0);
			int size = session.getSize();
			// Calling getEverySocket size times visits each slot exactly once, because its cursor
			// wraps modulo size.
			while (size > 0) {
				HSMSocket socket = session.getEverySocket();
				socket.close();
				size--;
			}
		}

	}

	public void createPool() throws CryptoException {

		int poolsize = profile.getConnectPoolSize();
		// Builds poolSize minus one sessions because initialize already made the first, so a pool
		// size of one or less adds none. A constructor failure propagates and leaves the earlier
		// sessions in both lists.
		for (int i = 0; i < poolsize - 1; i++) {
			HSMSession session = new HSMSession(profile);
			sessions.add(session);
			allSessions.add(session);
		}
	}
}
