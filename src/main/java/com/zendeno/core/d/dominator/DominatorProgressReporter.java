/*
 * Forwards progress percentages to a ProgressReporter under a fixed ProgressStage, and caches the
 * reflective Method for progress(long) so that it can be invoked through that handle by name.
 */
package com.zendeno.core.d.dominator;

import com.zendeno.annotations.Keep;
import com.zendeno.core.comm.NativeIoException;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.ProgressReporter;

import java.lang.reflect.Method;

@Keep
public class DominatorProgressReporter
{
	private final ProgressReporter analysisPhaser;
	private final ProgressStage progressState;
	public static final Method METHOD;
	/**
	 * Looked up once at class load; if progress is renamed or its parameter type changed,
	 * getMethod throws and class initialization fails with the wrapped exception.
	 */
	static
	{
		Method m;
		try
		{
			m = DominatorProgressReporter.class.getMethod("progress", new Class<?>[] { long.class });
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		METHOD = m;
	}

	public DominatorProgressReporter(ProgressReporter analysisPhaser, ProgressStage progressState)
	{
		this.analysisPhaser = analysisPhaser;
		this.progressState = progressState;
	}

	public void progress(long percentage) throws NativeIoException
	{
		analysisPhaser.setProgress(progressState, percentage);
	}
}
