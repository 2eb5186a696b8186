/*
 * Runs an ordered chain of query steps, giving each one a fresh context that holds a copy of the
 * caller's parameters. The bit flags a step returns decide what happens next: return that step's
 * context at once, go on to the next step, or skip the next step. If the chain runs to its end,
 * the subclass's filterContext picks the final result from the contexts of every step that ran.
 * Step numbers are fixed by the order of addStep calls.
 */
package cn.melneria.search.common.util;

import cn.melneria.search.common.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 可以按照一定顺序查询结果
 */
public abstract class QueryStepProcessor<R extends SearchResult> {

	private List<ProcessStep<R>> steps = new LinkedList<ProcessStep<R>>();

	/**
	 * 在全部查询结束后，调用此方法返回最终的查询结果
	 * 
	 * @return {@link ProcessContext}
	 */
	public abstract ProcessContext<R> filterContext(List<ProcessContext<R>> results);

	public void addStep(ProcessStep<R> step) {
		// The number is the step's zero-based position at the time it is added.
		step.setStep(steps.size());
		steps.add(step);
	}

	/**
	 * 调用此方法进行查询，会运行添加的每个{@link ProcessStep} 每运行一个step，都会调用{@link ProcessStep#doQuery(ProcessContext)}
	 * ,返回的context都会被{@link #filterContext(List)} 进行筛选
	 * 
	 * @param params
	 *            运行查询所需要的参数
	 * @return {@link ProcessContext}
	 */
	public ProcessContext<R> process(Map<String, Object> params) {
		// Holds contexts only for steps that actually ran; skipped steps add nothing.
		List<ProcessContext<R>> contexts = new ArrayList<ProcessContext<R>>(steps.size());
		Iterator<ProcessStep<R>> iterator = steps.iterator();
		ProcessStep<R> currentStep = null;
		while (iterator.hasNext()) {
			currentStep = iterator.next();
			ProcessContext<R> context = new ProcessContext<R>();
			contexts.add(context);
			if (params != null) {
				// Each step gets its own shallow copy, so a step that changes params does not
				// affect later steps.
				context.params.putAll(params);
			}
			context.step = currentStep.getStep();
			int flag = currentStep.doQuery(context);
			// RETURN_CURRENT_STEP is tested first, so a flag of 0x03 returns here. A flag with
			// none of the three bits set also returns the current context directly, without
			// calling filterContext.
			if ((flag & ProcessStep.RETURN_CURRENT_STEP) != 0) {
				return context;
			} else if ((flag & ProcessStep.INVOKE_NEXT_STEP) != 0) {
				continue;
			} else if ((flag & ProcessStep.INVOKE_SKIP_NEXT) != 0) {
				// Skipping consumes the next step. If the skipping step is the last one, the loop
				// ends and filterContext is called.
				if (iterator.hasNext()) {
					iterator.next();
				}
			} else {
				return context;
			}
		}
		return filterContext(contexts);
	}

	public static abstract class ProcessStep<R extends SearchResult> {
		/**
		 * 如果doQuery的返回值包含这个标识，则当前阶段返回数据。
		 */
		public static final int RETURN_CURRENT_STEP = 0x01;
		/**
		 * 如果doQuery的返回值包含这个标识，则进行下一阶段查询
		 */
		public static final int INVOKE_NEXT_STEP = 0x01 << 1;

		/**
		 * 如果doQuery的返回值包含这个标识，则跳过下一阶段查询
		 */
		public static final int INVOKE_SKIP_NEXT = 0x01 << 2;

		private int step = 0;

		public int getStep() {
			return step;
		}

		private void setStep(int step) {
			this.step = step;
		}

		public abstract int doQuery(ProcessContext<R> context);

	}

	/**
	 * 当前阶段的查询结果
	 */
	public static final class ProcessContext<R extends SearchResult> {

		public R result;
		public Map<String, Object> params = new HashMap<String, Object>();

		public int step;

		@SuppressWarnings("unchecked")
		public <T> T getParam(String key, T def) {
			// The cast is unchecked. A stored value of another type fails with ClassCastException
			// where the result is used as T, not here.
			T t = (T) params.get(key);
			if (t == null) {
				return def;
			} else {
				return t;
			}
		}

		public Integer getIntParam(String key, Integer def) {
			return getParam(key, def);
		}

		public String getStrParam(String key, String def) {
			return getParam(key, def);
		}

		public boolean getBoolParam(String key, boolean def) {
			Object obj = getParam(key, null);
			if (obj == null) {
				return def;
			} else {
				// Any value is read through its string form, so only "true" in any letter case
				// gives true; for example Integer 1 gives false.
				String s = String.valueOf(obj);
				return Boolean.parseBoolean(s);
			}
		}
	}

}
