/*
 * Schedules StateHolder tasks by due time: submit stamps a task with the current EventEngine time
 * plus its priority and appends it to a pending list under lock, and processTasks moves pending
 * tasks into a 1-based binary min-heap ordered by that stamp, runs each due head through its
 * owner's execute, and queues it again when execute returns true. processTasks returns how long to
 * wait before the next task is due. Three shared queues are created lazily: the engine and game
 * queues start no thread and are driven by the caller through processTasks, while the I/O queue
 * starts its own thread, whose run loop calls processTasks and waits on lock between passes. A
 * holder's state is 0 when idle, 1 when queued and 2 while executing; submit rejects 1 and 3.
 */
package com.alveza.util;

import com.alveza.EventEngine;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.resource.Releasable;

import java.text.MessageFormat;

public final class TaskQueue implements Releasable, Runnable {
	/**
	 * 引擎任务队列，在调用者线程中执行
	 */
	private static TaskQueue engineQueue;

	/**
	 * 游戏任务队列，在调用者线程中执行
	 */
	private static TaskQueue gameQueue;

	/**
	 * IO任务队列，使用单独的线程执行任务
	 */
	private static TaskQueue ioQueue;

	/**
	 * 对象池
	 */
	static LinkedObjectList taskPool = new LinkedObjectList();

	/**
	 * Pass counter bumped by each processTasks; drainPending stores it in each task's index as the
	 * task enters the heap.
	 */
	private int tick;

	/**
	 * Tasks submitted since the last drain; accessed under lock and emptied only in drainPending.
	 */
	private ArrayBackedList pending;
	private String queueName;
	private Object lock = new Object();

	/**
	 * 优先级堆
	 */
	private StateHolder[] heap = new StateHolder[64];

	/**
	 * 当前队列的堆数据量
	 */
	private int size = 0;

	/**
	 * 任务队列调整大小的间隔，超过此间隔则进行优先级队列大小削减工作
	 */
	private long trimIntervalMs = 60000;

	/**
	 * 任务队列一次增长的长度
	 */
	private int growStep = 10;

	/**
	 * 任务线程等待时间
	 */
	private long idleWaitMs = 10;

	/**
	 * Time of the last heap-shrink check; processTasks compares it against trimIntervalMs.
	 */
	private long lastTrimTime;

	/**
	 * 是否运行
	 */
	private boolean running = true;

	private Thread thread;

	/**
	 * True for a queue with its own thread: enqueue then wakes that thread, and processTasks skips
	 * the same-tick check.
	 */
	private boolean threaded;

	// 将待加入的任务移入优先级堆，并返回等待时间
	private int drainPending(int timeout) {
		// Lowers timeout to the smallest delay among pending tasks, so the caller wakes in time
		// for the earliest new one; e.g. timeout 50 with a pending task due in 20 returns 20.
		long time = EventEngine.currentTime();
		synchronized (lock) {
			for (int i = 0, count = pending.size(); i < count; i++) {
				StateHolder task = (StateHolder) pending.get(i);
				int delay = ((int) (task.stamp - time));
				if (delay < timeout) {
					timeout = delay;
				}
				if (task.state != 3){
					if (task.state == 3) {
						for (int holderIdx = 1; holderIdx <= size; holderIdx++) {
							if (heap[holderIdx] == task) {
								task.index = tick;
								task.state = 1;
								siftUp(holderIdx);
								break;
							}
						}
					} else {
						// A new entry gets state 1 and the current tick, is appended at the heap's
						// end and is sifted up.
						task.state = 1;
						task.index = tick;
						// Slot 0 is unused, so index size+1 must fit; the array grows by half,
						// plus growStep if that leaves fewer than growStep free slots: length 64
						// with size 63 grows to 96.
						while ((size + 1) >= heap.length) {
							int capacity = heap.length * 3 / 2;
							if ((capacity - size) < growStep) {
								capacity += growStep;
							}
							heap = copyArray(heap, capacity);
						}
						heap[++size] = task;
						siftUp(size);
					}
				}
			}
			pending.clear();
		}
		return timeout;
	}

	public static StateHolder obtainTask(TaskAction owner, int priority) {
		StateHolder holder;
		// Reuses a pooled holder when one exists; the pool is shared by all queues, so it is
		// accessed under its own lock.
		synchronized (taskPool) {
			if (taskPool.isEmpty()) {
				holder = new StateHolder();
			} else {
				holder = (StateHolder) taskPool.poll();
			}
			holder.owner = owner;
			// Priority is added to the current time when the task is queued, so a smaller value
			// runs sooner.
			holder.priority = priority;
		}
		return holder;
	}

	private void swap(int dstIdx, int srcIndex) {
		StateHolder tmp = heap[dstIdx];
		heap[dstIdx] = heap[srcIndex];
		heap[srcIndex] = tmp;
	}

	private static StateHolder[] copyArray(StateHolder[] holders, int newCap) {
		StateHolder[] newHolders = new StateHolder[newCap];
		// Copies only as many slots as fit, so the same helper serves both for growing and for
		// shrinking.
		System.arraycopy(holders, 0, newHolders, 0, holders.length < newCap ? holders.length : newCap);
		return newHolders;
	}

	public static TaskQueue getEngineQueue() {
		// Created on first call as a non-threaded queue; nothing runs until the caller calls
		// processTasks.
		if (engineQueue == null) {
			engineQueue = new TaskQueue(false);
			engineQueue.queueName = "engineQueue";
		}
		return engineQueue;
	}

	private void siftUp(int deep) {
		while (deep > 1) {
			// Slot n's parent is n/2 in the 1-based layout; an entry climbs while its stamp is
			// smaller than its parent's, and ties stay put.
			int parent = deep >> 1;
			if (heap[parent].stamp <= heap[deep].stamp) {
				break;
			}
			swap(parent, deep);
			deep = parent;
		}
	}

	private void enqueue(StateHolder task) {
		// The stamp is fixed here, before the task reaches the heap, so priority acts as a delay
		// from submit time.
		task.state = 1;
		task.stamp = (EventEngine.currentTime() + task.priority);
		synchronized (lock) {
			pending.addLast(task);
			if (threaded) {
				if (!running) {
					throw new RuntimeException(Messages.translate("UETaskQueue.3"));
				}
				synchronized (pending) {
					// Wakes the queue's thread from its wait in run, so a task that is due sooner
					// is picked up.
					lock.notifyAll();
				}
			}
		}
	}

	public static TaskQueue getGameQueue() {
		if (gameQueue == null) {
			gameQueue = new TaskQueue(false);
			gameQueue.queueName = "gameQueue";
		}
		return gameQueue;
	}

	public static Thread getIoThread() {
		// ioQueue is null until getIoQueue has run, so that call must come first.
		return ioQueue.thread;
	}

	public static TaskQueue getIoQueue() {
		if (ioQueue == null) {
			ioQueue = new TaskQueue(true);
			ioQueue.queueName = "ioQueue";
			// Registered so that a resource release clears the shared task pool.
			ResourceManager.getInstance().registerReleasable(ioQueue);
		}
		return ioQueue;
	}

	private void removeMin() {
		// Moves the last entry to the root and sinks it toward its smaller child; the (index << 1)
		// > 0 test ends the loop if the shift overflows.
		heap[1] = heap[size];
		heap[size--] = null;
		int index = 1;
		while ((index << 1) <= size && (index << 1) > 0) {
			int swapIdx = index << 1;
			if (swapIdx < size
					&& heap[swapIdx].stamp > heap[swapIdx + 1].stamp) {
				swapIdx++;
			}
			if (heap[index].stamp <= heap[swapIdx].stamp) {
				break;
			}
			swap(swapIdx, index);
			index = swapIdx;
		}
	}

	/**
	 * 构造一个任务队列对象，同时指定此队列对象是否使用单独的线程
	 * 
	 * @param singleThread 是否启动单独的线程执行任务
	 */
	public TaskQueue(boolean singleThread) {
		this.threaded = singleThread;
		this.lastTrimTime = EventEngine.currentTime();
		pending = new ArrayBackedList();
		if (singleThread) {
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public final void release() {
		// Clears the static pool shared by all queues, not this queue's heap or pending list.
		synchronized (TaskQueue.taskPool) {
			TaskQueue.taskPool.clear();
		}
	}

	public final void stop() {
		// run reads this flag; notifying lock ends a wait early so the thread sees it.
		this.running = false;
		synchronized (lock) {
			this.lock.notifyAll();
		}
	}

	public final void submit(StateHolder dataObj) {
		// State 1 means the task is already queued; state 3 is refused as well.
		if (dataObj.state == 1){
			throw new IllegalStateException(Messages.translate("UETaskQueue.1"));
		}
		if (dataObj.state == 3){
			throw new IllegalStateException(Messages.translate("UETaskQueue.2"));
		}
		enqueue(dataObj);
	}

	public final void setName(String threadName) {
		this.queueName = threadName;
	}

	public final int processTasks() {
		tick++;
		long time = System.currentTimeMillis();
		// At most once per trimIntervalMs, a heap longer than 20 slots and more than twice its
		// size shrinks to 1.5 times its size, never below 20: length 96 with size 10 gives 15,
		// raised to 20.
		if ((time - lastTrimTime) > trimIntervalMs) {
			lastTrimTime = time;
			if (heap.length > 20
					&& heap.length > size * 2) {
				int oldSize = heap.length;
				int newLen = (size * 3) / 2;
				if (newLen < 20) {
					newLen = 20;
				}
				try {
					heap = copyArray(heap, newLen);
					if (Logger.instance.isDebugEnabled()) {
						Logger.instance
								.debug(new StringBuffer("\u5c06\u4efb\u52a1\u961f\u5217[").append(queueName).append("]\u5927\u5c0f").toString())
								.debug(oldSize)
								.debug("\u8c03\u6574\u4e3a")
								.debug(heap.length)
								.newLine();
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		// A task queued again by enqueue goes to pending rather than the heap, so it cannot run a
		// second time before this call returns.
		while (size != 0) {
			StateHolder holder = heap[1];
			boolean flag;
			synchronized (holder.lock) {
				// Closed tasks are dropped from the heap and reset to state 0 without running.
				if (holder.isClosed()) {
					removeMin();
					holder.state = 0;
					continue;
				}
				int delay = ((int) (holder.stamp - EventEngine.currentTime()));
				// The head has the earliest stamp, so if it is not due yet nothing is; its delay
				// becomes the wait returned to the caller.
				if (delay > 0) {
					return drainPending(delay);
				}
				// On a non-threaded queue, a head whose index equals the current tick ends the
				// pass with a wait of 0.
				if (!threaded && holder.index == this.tick) {
					return drainPending(0);
				}
				removeMin();
				flag = false;
			}
			// execute runs outside holder.lock, and its return value asks for the task to be
			// queued again.
			try {
				holder.state = 2;
				long engineTime = System.currentTimeMillis();
				flag = holder.owner.execute(holder);
				long delta = System.currentTimeMillis() - engineTime;
				if (delta > 100
				 && (this == engineQueue || this == gameQueue)) {
					System.out.println("执行时间过长："
							+ delta + "->" + holder.owner);
				}
				// 执行期间状态被改变的任务不再重新加入队列
				if (holder.state != 2) {
					flag = false;
				}
			} catch (Throwable t) {
				// A throwing task is reported with the queue name and owner; flag stays false, so
				// it is not queued again.
				EventEngine.getInstance().postSecondaryMessage(
						MessageFormat.format(Messages.translate("UETaskQueue.0"), new Object[] {
								this.queueName, holder.owner }),
						t);
				t.printStackTrace();
			}
			holder.state = 0;
			if ((flag) && (!holder.isClosed())) {
				enqueue(holder);
			}
		}
		// With the heap empty the wait starts at -1 and is lowered only by pending tasks that are
		// more than one unit overdue.
		return drainPending(-1);
	}

	public final int getSize() {
		// Counts heap entries plus tasks still waiting in pending.
		return size + pending.size();
	}

	public final void clear() {
		// Empties only the heap; pending tasks remain and enter the heap at the next drain.
		for (int i = 1; i <= size; i++) {
			heap[i] = null;
		}
		size = 0;
	}

	@Override
	public final void run() {
		try {
			while (running) {
				try {
					int sleepTime = processTasks();
					// Short or negative results are raised to 10, so each pass is followed by a
					// wait on lock of at least 10, which enqueue or stop can cut short.
					if (sleepTime < 10) {
						sleepTime = 10;
					}
					synchronized (lock) {
						if (sleepTime < 0) {
							EventEngine.waitMillis(lock, idleWaitMs);
						} else if (sleepTime >= 0) {
							EventEngine.waitMillis(lock, sleepTime);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (Logger.instance.isDebugEnabled()) {
				Logger.instance.debug(new StringBuffer( "\u4efb\u52a1\u961f\u5217\uff1a").append(this).append("\u9000\u51fa").toString()).newLine();
			}
		} catch (Throwable t) {
			// Any other throwable ends the loop and is posted to the engine.
			EventEngine.getInstance().postMessage(Messages.translate("UETaskQueue.4"), t);
		}
	}
}
