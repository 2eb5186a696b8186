/*
 * Tests QueryStepProcessor, which runs its steps in order over a shared context. The flag each
 * step returns decides whether to go on, skip the next step, or stop and answer. When every step
 * asks to go on, filterContext receives all step contexts and picks one.
 */
package cn.melneria.search.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.melneria.search.common.SearchResult;
import cn.melneria.search.common.util.QueryStepProcessor.ProcessContext;
import cn.melneria.search.common.util.QueryStepProcessor.ProcessStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class QueryStepProcessorTest {

	private final List<Integer> run = new ArrayList<Integer>();
	private List<ProcessContext<SearchResult>> filtered;

	/**
	 * Builds a processor with one step per flag. Each step logs its index in run, stores it under
	 * "mine" and returns its flag. filterContext keeps the list it was given and picks the first
	 * entry.
	 */
	private QueryStepProcessor<SearchResult> processor(int... flags) {
		QueryStepProcessor<SearchResult> p = new QueryStepProcessor<SearchResult>() {
			public ProcessContext<SearchResult> filterContext(List<ProcessContext<SearchResult>> results) {
				filtered = results;
				return results.get(0);
			}
		};
		for (final int flag : flags) {
			p.addStep(new ProcessStep<SearchResult>() {
				public int doQuery(ProcessContext<SearchResult> context) {
					run.add(context.step);
					context.params.put("mine", context.step);
					return flag;
				}
			});
		}
		return p;
	}

	@Test
	public void flagsDecideWhichStepAnswers() {
		ProcessContext<SearchResult> c = processor(ProcessStep.INVOKE_SKIP_NEXT, ProcessStep.RETURN_CURRENT_STEP,
				ProcessStep.INVOKE_NEXT_STEP, ProcessStep.RETURN_CURRENT_STEP).process(Collections.<String, Object> singletonMap("k", "v"));
		// Step 0 skips step 1, step 2 goes on, and step 3 returns. So run holds 0, 2, 3, and the
		// answer is step 3's context, which still holds the input k.
		assertEquals(3, c.step);
		assertEquals("v", c.getStrParam("k", null));
		assertEquals(Integer.valueOf(3), c.getIntParam("mine", null));
		assertEquals("[0, 2, 3]", run.toString());

		run.clear();
		c = processor(ProcessStep.INVOKE_NEXT_STEP, ProcessStep.INVOKE_NEXT_STEP).process(null);
		// Both steps go on, so filterContext receives two contexts and returns the first, which is
		// step 0's.
		assertEquals("[0, 1]", run.toString());
		assertEquals(2, filtered.size());
		assertSame(filtered.get(0), c);
		assertEquals(Integer.valueOf(0), c.getIntParam("mine", null));
	}
}
