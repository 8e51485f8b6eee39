/*
 * Maps a whole file into memory and exposes the start address of the mapping. On 64-bit Windows
 * the native map0 and unmap0 do the work; elsewhere reflection calls the private map0 and unmap0
 * of FileChannelImpl. Each mapping returned by map is kept in openMappings until close removes it
 * and unmaps it, and finalize calls close for mappings that become unreachable unclosed. The
 * static initializer registers the native methods, so class loading fails if registration fails.
 */
package com.zendeno.core.util;

import com.zendeno.agent.util.FileContentReader;
import com.util.bean.Platform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import sun.nio.ch.FileChannelImpl;

public class MappedFiles {
	/**
	 * RawMapping treats a null result or a three-element array as failure and otherwise takes the
	 * address and size from the first two slots.
	 */
	private static native long[] map0(byte[] folder, boolean readWrite, long size);

	private static native void unmap0(long address, long size);

	static {
		NativeMethods.register(MappedFiles.class, 2);
	}

	public static abstract class Mapping implements AutoCloseable {
		private final File mappedFile;

		protected long address;
		private StackTraceElement [] creationStack;

		protected Mapping(File mappedFile) {
			this.mappedFile = mappedFile;
			// Kept so toString shows where a mapping that was never closed was created.
			creationStack = Thread.currentThread().getStackTrace();
		}

		/**
		 * Get mapping start address.
		 *
		 * @return start address
		 */
		public long getAddress() {
			return address;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			// A mapping dropped without close is still removed from the open set and unmapped;
			// close tolerates repeated calls because subclasses zero address after unmapping.
			close();
		}

		/* (non-Javadoc)
		 * @see java.lang.AutoCloseable#close()
		 */
		@Override
		public synchronized void close() {
			openMappings.remove(this);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Mapping{" +
					"address=" + address +
					", file=" + mappedFile +
					", stackTraceElements=" + Arrays.toString(creationStack) +
					'}';
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	public static class RawMapping extends Mapping {
		private RawMapping(File file, boolean readWrite) throws IOException {
			super(file);
			// The mapped length is the file length at this moment; growth of the file afterwards
			// is not covered.
			long[] result = map0(FileContentReader.readBytes(file, true), readWrite, file.length());
			if (result == null)
				throw new IOException("could not map file " + file);
			if (result.length == 3) // error
				throw new IOException("could not map file " + file + ": " + result[0] + ", " + result[1]);
			address = result[0];
			size = result[1];
		}

		@Override
		public synchronized void close() {
			super.close();
			// A zero address means the region is already unmapped; the finally block zeroes
			// address and size even if unmap0 throws, so a second close never unmaps again.
			if (address != 0) {
				try {
					unmap0(address, size);
				} finally {
					address = 0;
					size = 0;
				}
			}
		}

		private long size;
	}

	//------------------------------------------------------------------------------------------------------------------

	public static class FileMapping extends Mapping {
		private static final Method mapMethod, unmapMethod;

		static {
			try {
				// The channel's internal map and unmap methods are called by reflection to get a
				// raw address instead of a buffer. JDK 17's map0 takes a trailing isSync flag.
				mapMethod = getAccessibleMethod(FileChannelImpl.class, "map0", int.class, long.class, long.class, boolean.class);
				unmapMethod = getAccessibleMethod(FileChannelImpl.class, "unmap0", long.class, long.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		private static Method getAccessibleMethod(Class<?> c, String name, Class<?>... argTypes) throws Exception {
			Method m = c.getDeclaredMethod(name, argTypes);
			m.setAccessible(true);
			return m;
		}

		/**
		 * Mode values passed as the first argument of map0; the constructor picks read-only or
		 * read-write from readWrite.
		 */
		private static final int MODE_READ_ONLY      = 0,
								 MODE_READ_WRITE     = 1,
								 MODE_COPY_ON_WRITE  = 2;

		private final RandomAccessFile file;
		private final FileChannel channel;
		private final long length;

		private FileMapping(File folder, boolean readWrite) throws IOException {
			super(folder);
			String mode = "r";
			int modeFlag = MODE_READ_ONLY;
			if (readWrite) {
				mode = "rw";
				modeFlag = MODE_READ_WRITE;
			}
			// The file is opened in the same mode that the mapping asks for.
			file = new RandomAccessFile(folder, mode);
			channel = file.getChannel();
			try {
				length = folder.length();
				// Maps from position 0 for the whole length with isSync false; an IOException
				// raised by the call is rethrown unchanged, and any other cause is wrapped in a
				// new IOException.
				address = (Long) mapMethod.invoke(channel, modeFlag, 0L, length, false);
			} catch (IllegalAccessException iae) {
				throw new RuntimeException(iae);
			} catch (InvocationTargetException ite) {
				if (ite.getCause() instanceof IOException)
					throw (IOException) ite.getCause();
				throw new IOException(ite.getCause());
			}
		}

		@Override
		public synchronized void close() {
			super.close();
			// Channel and file are closed first, with errors ignored, so unmapping still runs; the
			// mapped region stays valid after its channel is closed.
			try {
				channel.close();
			} catch (Throwable t) {
				// ignore
			}
			try {
				file.close();
			} catch (Throwable t) {
				// ignore
			}
			if (address != 0) {
				try {
					// The receiver is null because unmap0 is a static method of the channel class.
					unmapMethod.invoke(null, address, length);
				} catch (IllegalAccessException ex) {
					throw new RuntimeException(ex);
				} catch (InvocationTargetException ex) {
					throw new RuntimeException(ex);
				} finally {
					address = 0;
				}
			}
		}
	}

	/**
	 * Map a file to a memory address.
	 *
	 * @param file     memory mapped file
	 * @param readWrite true for read-write mapping
	 *
	 * @return mapping object
	 * @throws IOException failure
	 */
	public static Mapping map(File file, boolean readWrite) throws IOException {
		Mapping mapping;
		// Example: on a 32-bit JVM a 3 GB file is refused here with a RuntimeException before any
		// mapping; on 64-bit Windows the native mapping is used whatever the size.
		if (Platform.isWindows() && Platform.is64Bit)
			mapping = new RawMapping(file, readWrite);
		else {
			if (!Platform.is64Bit && file.length() > Integer.MAX_VALUE)
				throw new RuntimeException("mapping size is " + file.length() + ", needs a 64-bit JVM");
			mapping = new FileMapping(file, readWrite);
		}
		// Added only after the constructor succeeds, so a failed mapping is never tracked.
		openMappings.add(mapping);
		return mapping;
	}

	/**
	 * Mapped files which have been created but not closed yet.
	 */
	private static Set<Mapping> openMappings = Collections.synchronizedSet(new HashSet<Mapping>());

}
