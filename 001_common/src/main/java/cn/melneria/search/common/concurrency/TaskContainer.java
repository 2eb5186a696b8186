/*
 * Collects named callables for a TaskOptmizeExecutor to run, then hands back each one's result by
 * name. A caller adds tasks and passes the container to submitTasks, which sets each task's future
 * and marks the container submitted. Only after that can results be read.
 */
package cn.melneria.search.common.concurrency;

import cn.melneria.search.common.util.AsyncUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 任务容器对象
 */
public class TaskContainer{
	private Map<String, SingleTask<?>> tasks;
	boolean submitted = false;
	
	/**
	 * 加入一个任务
	 * @param key
	 * @param callable
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addTask(String key, Callable<?> callable){
		// Adding a task after submission clears the flag, so getResult throws again until the
		// container is submitted anew.
		submitted = false;
		if (tasks == null) 
			tasks = new HashMap<String, SingleTask<?>>();
		SingleTask task = new SingleTask();
		task.name = key;
		task.callable = callable;
		// A repeated key replaces the earlier task. The key also names the task's timing counter
		// in the executor.
		tasks.put(key, task);
	}
	
	/**
	 * 获取指定任务的返回结果，如果执行失败，返回NULL
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T getResult(String key) {
		if (!submitted) 
			throw new IllegalStateException("TaskContainer has not been submitted");
		// An unknown key, or a container with no tasks, gives null rather than an error.
		if (tasks == null) return null;
		SingleTask<T> task = (SingleTask<T>) tasks.get(key);
		if (task == null) return null;
		return AsyncUtils.getResultIgnoreEx(task.future);
	}
	
	@Override
	public String toString() {
		return "TaskContainer [tasks=" + tasks + ", submitted=" + submitted
				+ "]";
	}

	/**
	 * 是否已经被提交了
	 * @return
	 */
	public boolean isSubmitted(){
		return submitted;
	}
	
	Map<String, SingleTask<?>> getTasks() {
		return tasks;
	}




	static class SingleTask<V> {
		String name;
		Callable<V> callable;
		Future<V> future;
	}
}
