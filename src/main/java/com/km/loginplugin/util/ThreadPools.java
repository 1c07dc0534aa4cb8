/*
 * Process-wide singleton holding one cached thread pool; execute hands each Runnable to it.
 */
package com.km.loginplugin.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

	private static ThreadPools instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Synchronized so two threads can't each create an instance.
	 */
	public static synchronized ThreadPools getInstance(){
		if(instance == null){
			instance = new ThreadPools();
		}
		return instance;
	}

	public void execute(Runnable runnable){
		executor.execute(runnable);
	}
}
