/*
 * Checks two BackgroundTask behaviours: cancelling from the pre-callback leads to the cancel
 * callback, and a task executed again after a failed run reports that run's own result, with no
 * error or view carried over from the first run.
 */
package core;

import static org.junit.Assert.*;

import com.garvinor.bolsafamilia.AppTest;

import core.ui.adapter.ViewState;

import org.junit.Test;

/**
 * The task runner under the import, the sync and the repeater: cancel and re-run.
 */
public class BackgroundTaskTest extends AppTest
{
	@Test
	public void cancelBeforeTheWorkStartsIsReportedAsCancel()
	{
		// Single-element arrays let the lambdas write values the test can read.
		final boolean[] cancelled={false};
		new BackgroundTask()
			.setPreCallback((sender,ui)->((BackgroundTask)sender).cancel())
			.setCancelCallback((sender,ui)->cancelled[0]=true)
			.execute();
		idle();
		assertTrue(cancelled[0]);
	}

	@Test
	public void aRunAfterAFailedOneReportsItsOwnOutcome() throws Exception
	{
		final int[] runs={0};
		final BackgroundTask.CompletionInfo[] info={null};
		// The first run sets a view and then throws; the second does nothing, so any error or view
		// seen afterwards could only come from the first run.
		BackgroundTask task=new BackgroundTask()
			.setWorkCallback((sender,handle)->{ if(runs[0]++==0) { handle.setView(new ViewState()); throw new TaskFailure("first"); } })
			.setResultCallback((sender,result)->info[0]=result);

		task.execute();
		waitFor(()->info[0]!=null);
		assertEquals("first",info[0].getError().getMessage());

		// Reset so that waitFor waits for the second run's result.
		info[0]=null;
		task.execute();
		waitFor(()->info[0]!=null);
		assertFalse(info[0].hasError());
		assertNull(info[0].getView());
	}
}
