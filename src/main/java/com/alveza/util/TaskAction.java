package com.alveza.util;

/**
 * 任务执行接口。
 */
public interface TaskAction {
	/**
	 * 执行任务
	 * 
	 * @param dataObj  用于接收任务执行情况
	 * @return 是否需要继续执行该任务。用于定时执行该任务功能。如果是则返回true
	 */
	public boolean execute(StateHolder dataObj);
}
