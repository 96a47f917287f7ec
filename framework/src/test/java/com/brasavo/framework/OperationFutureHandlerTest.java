/*
 * Checks that an OperationFutureHandler completes once, by result, exception or cancel, that later
 * completions are refused, and that each listener hears either the completion or, with a time
 * limit, a single timeout.
 */
package com.brasavo.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class OperationFutureHandlerTest {

	/**
	 * Records each callback in order and opens its latch on the first, so a test can wait for
	 * notification coming from another thread.
	 */
	private static class Recorder<V> implements OperationFuture.CompleteListener<V> {
		final List<String> calls = new ArrayList<String>();
		final CountDownLatch latch = new CountDownLatch(1);

		public void operationComplete(OperationFuture<V> future) {
			calls.add("complete");
			latch.countDown();
		}

		public void waitCompleteTimeout() {
			calls.add("timeout");
			latch.countDown();
		}
	}

	@Test
	void firstCompletionWinsAndNotifiesListenersBeforeAndAfter() throws Exception {
		OperationFutureHandler<String> f = new OperationFutureHandler<String>();
		Recorder<String> before = new Recorder<String>();
		f.addCompleteListener(before);
		// Completion comes from another thread, so the first listener may be called there; its
		// latch is awaited before the checks.
		new Thread(() -> f.setResult("ok")).start();
		assertEquals("ok", f.get(5, TimeUnit.SECONDS));
		// false shows that the first completion wins and the result is kept.
		assertFalse(f.setException(new Exception("late")));
		Recorder<String> after = new Recorder<String>();
		// Added after completion and checked without waiting, so it must be called once by the
		// time the checks run.
		f.addCompleteListener(after);
		assertTrue(before.latch.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("complete"), before.calls);
		assertEquals(List.of("complete"), after.calls);
	}

	@Test
	void exceptionAndCancelComplete() throws Exception {
		OperationFutureHandler<Integer> failed = new OperationFutureHandler<Integer>();
		Exception ex = new Exception("boom");
		failed.setException(ex);
		ExecutionException e = assertThrows(ExecutionException.class, failed::get);
		assertSame(ex, e.getCause());

		OperationFutureHandler<Integer> cancelled = new OperationFutureHandler<Integer>();
		// An array element, because the lambda can only capture an effectively final variable.
		boolean[] advised = new boolean[1];
		cancelled.setCancelAdvice(r -> advised[0] = true);
		assertTrue(cancelled.cancel(true));
		assertTrue(advised[0] && cancelled.isCancelled() && cancelled.isDone());
		assertFalse(cancelled.setResult(1));
	}

	@Test
	void timedListenerGetsTimeoutOnceAndNoCompletion() throws Exception {
		OperationFutureHandler<Integer> f = new OperationFutureHandler<Integer>();
		// A timed get that expires throws TimeoutException and leaves the future open, so the
		// listener below can still time out.
		assertThrows(TimeoutException.class, () -> f.get(10, TimeUnit.MILLISECONDS));
		Recorder<Integer> r = new Recorder<Integer>();
		f.addCompleteListener(r, 20, TimeUnit.MILLISECONDS);
		assertTrue(r.latch.await(5, TimeUnit.SECONDS));
		// Completing after the timeout must not add a complete call for that listener.
		f.setResult(1);
		assertEquals(List.of("timeout"), r.calls);

		Recorder<Integer> inTime = new Recorder<Integer>();
		OperationFutureHandler<Integer> g = new OperationFutureHandler<Integer>();
		g.addCompleteListener(inTime, 5, TimeUnit.SECONDS);
		g.setResult(2);
		// Checked right after setResult with no wait, so the listener that was in time must be
		// notified before setResult returns.
		assertEquals(List.of("complete"), inTime.calls);
	}
}
