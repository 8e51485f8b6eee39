package com.zendeno.core.d.dominator;

import com.zendeno.annotations.Keep;
import com.zendeno.core.comm.NativeIoException;
import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.AnalysisPhaser;

import java.lang.reflect.Method;

@Keep
public class ProgressReporter
{
	private final AnalysisPhaser analysisPhaser;
	private final ProgressStage progressState;
	public static final Method METHOD;
	static
	{
		Method m;
		try
		{
			// Looked up once so progress can be called reflectively; a missing method fails class
			// loading.
			m = ProgressReporter.class.getMethod("progress", new Class<?>[] { long.class });
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		METHOD = m;
	}

	public ProgressReporter(AnalysisPhaser analysisPhaser, ProgressStage progressState)
	{
		this.analysisPhaser = analysisPhaser;
		this.progressState = progressState;
	}

	public void progress(long percentage) throws NativeIoException
	{
		analysisPhaser.report(progressState, percentage);
	}
}
