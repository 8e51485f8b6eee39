package com.util.bean;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Where a class was loaded from: a jar file or the root directory of a class tree.
 */
public class ClassLocation {

	private final File location;

	private ClassLocation(File location) {
		this.location = location;
	}

	public static ClassLocation locate(Class<?> clazz) throws IOException {
		CodeSource source = clazz.getProtectionDomain().getCodeSource();
		try {
			// Going through the URI turns escapes such as %20 back into the real path. A location
			// that is not a file URL makes the File constructor throw.
			return new ClassLocation(new File(source.getLocation().toURI()));
		}
		catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public boolean isJar() {
		return location.isFile();
	}

	public String getPath() {
		return location.getPath();
	}
}
