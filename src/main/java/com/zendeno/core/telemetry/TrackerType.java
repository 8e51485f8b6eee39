/*
 * Lists the kinds of named tracker and stores each kind in a recording as its ordinal, which read
 * turns back into an instance of the matching class built with only the configuration.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.series.ConfigSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Enumerates all the different types of {@link NamedTracker} that exist in a
 * recording.
 */
public enum TrackerType {
	CONTROL_OBJECTS(ControlObjects.class), HOTSPOTS(Hotspots.class), COUNT(CountTelemetry.class);

	public static NamedTracker read(DataInput in, ConfigSource config) throws IOException {
		// An ordinal outside the constant range throws ArrayIndexOutOfBoundsException, and
		// reordering the constants changes what saved ordinals mean.
		return values()[in.readInt()].create(config);
	}

	private Class<? extends NamedTracker> implClass;

	TrackerType(Class<? extends NamedTracker> implClass) {
		this.implClass = implClass;
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(ordinal());
	}

	public NamedTracker create(ConfigSource config) {
		try {
			Constructor<? extends NamedTracker> constructor = implClass.getConstructor(ConfigSource.class);
			return constructor.newInstance(config);
		} catch (Throwable e) {
			// Any Throwable, including errors, is wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
