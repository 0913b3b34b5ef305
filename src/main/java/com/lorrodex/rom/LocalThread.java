/*
 * Runs queued Runnables in the background: a named polling thread drains a LinkedList queue every
 * 50 ms and starts each action on a new thread of its own, so actions can run in parallel and in
 * no fixed order. Callers add or remove actions under the queue lock, and stop() ends the loop
 * after its current sleep.
 */
package com.lorrodex.rom;

import java.util.LinkedList;
import java.util.Queue;

public class LocalThread {
	
	private volatile boolean needStop = false;
	
	private Queue<Runnable> threadQueue = new LinkedList<Runnable>();
	
	private Thread localThread;
	
	public LocalThread(String pName) {		
		localThread = new Thread(new Runnable() { public void run() {localThreadFunction();}}, pName + " MainCycle");
	}
	
	public void clearQueue() {
		synchronized (threadQueue) {
			threadQueue.clear();
		}
	}
	
	public void start() {
		// A Java Thread starts only once, so after the loop has ended a fresh thread takes its place.
		if(localThread.isAlive() == false) {
			if(localThread.getState() == Thread.State.TERMINATED)
				localThread = new Thread(new Runnable() { public void run() {localThreadFunction();}}, localThread.getName());
			localThread.start();
		}
	}
	
	public boolean isAlive() {
		return localThread.isAlive();
	}
	
	public void stop() {
		needStop = true;
	}
	
	public boolean executeAction(Runnable action) {
		if(action != null) {
			synchronized (threadQueue) {
				return threadQueue.add(action);
			}
		} else {
			return false;
		}
	}
	
	public boolean removeAction(Runnable action) {
		synchronized (threadQueue) {
			return threadQueue.remove(action);
		}
	}

	// Drains the queue, running each action on its own thread, until stop() is called
	private void localThreadFunction() {
		while(needStop != true) {			
			while(!threadQueue.isEmpty()) {
				Runnable action = null;
				synchronized (threadQueue) {
					// The outer emptiness test reads the queue without the lock, so it is repeated
					// here under the lock; remove() on an empty LinkedList would throw.
					if(!threadQueue.isEmpty())
						action = threadQueue.remove();
				}
				if(action != null) {
					new Thread(action).start();
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				needStop = true;
				e.printStackTrace();
			}
			
		}		
		// Clearing the flag lets a later start() run a new loop instead of exiting at once.
		needStop = false;
	}
}
