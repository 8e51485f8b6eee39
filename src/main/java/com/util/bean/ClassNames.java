/*
 * Lists and loads top-level classes of a package. ClassLocation.locate on a source class decides
 * between scanning jar entries and listing a directory. findSubclasses loads each listed name
 * through the source class's loader and keeps those assignable to the target type, leaving out the
 * type itself. The string helpers split or join dotted class names at the last period.
 */
package com.util.bean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassNames {

	public static <T> Collection<Class<T>> findSubclasses(
			Class source, String pkg, Class<T> clazz) throws IOException {
		Collection<Class<T>> subclasses = new ArrayList<Class<T>>();
		Collection<String> classNames = listClassNames(source, pkg);
		for (String className : classNames) {
			if (className.equals(clazz.getName())) {
				continue;
			}

			try {
				// loadClass does not initialise the class, so static initialisers do not run
				// during the scan; names that fail to load are skipped.
				Class<?> subclass = source.getClassLoader().loadClass(className);
				if (clazz.isAssignableFrom(subclass))
					subclasses.add((Class<T>) subclass);
			}
			catch (ClassNotFoundException e) {
				// Can't load it.
			}
		}
		return subclasses;
	}

	public static Collection<String> listClassNames(Class source, String pkg)
				throws IOException {
		List<String> classNames = new ArrayList<String>();
		ClassLocation info = ClassLocation.locate(source);
		String packagePath = pkg.replace('.','/');
		if (info.isJar()) {
			try (JarFile jar = new JarFile(info.getPath())) {
				Enumeration<JarEntry> iter = jar.entries();
				while (iter.hasMoreElements()) {
					JarEntry entry = iter.nextElement();
					String name = entry.getName();
					// The prefix test also accepts entries in subpackages; names containing $
					// (nested classes) are left out.
					if (!entry.isDirectory() && name.startsWith(packagePath) &&
							name.endsWith(".class") && !name.contains("$")) {
						// Drops the 6-character ".class" suffix and turns separators into dots,
						// e.g. com/util/bean/Tag.class becomes com.util.bean.Tag.
						classNames.add(name.substring(0, name.length() - 6).
								replace('\\', '.').replace('/', '.'));
					}
				}
			}
		}
		else { /* Must be within the file system. */
			// Only this one directory is listed, so subdirectories are not scanned here.
			File pkgDir = new File(info.getPath(),
					pkg.replace('.', File.separatorChar));
			if (pkgDir.isDirectory()) {
				// listFiles returns null on an I/O error, which leaves the result empty.
				File[] classes = pkgDir.listFiles();
				if (classes != null) {
					for (File file : classes) {
						String name = file.getName();
						if (name.endsWith(".class") && !name.contains("$")) {
							classNames.add(pkg + "." +
									name.substring(0, name.length() - 6));
						}
					}
				}
			}
		}
		return classNames;
	}

	private enum Part {
		PACKAGE,
		NAME
	}

	public static String join(String prefix, String suffix) {
		// An empty prefix yields just the suffix: join("", "Tag") gives "Tag".
		return prefix + (prefix.length() > 0 ? "." : "") + suffix;
	}

	public static String simpleName(String className) {
		return getPart(className, Part.NAME);
	}

	public static String packageName(String className) {
		return getPart(className, Part.PACKAGE);
	}

	/**
	 * For "a.b.C", PACKAGE gives "a.b" and NAME gives "C"; a name without a period has an empty
	 * package.
	 */
	private static String getPart(String className, Part part) {
		int lastPeriod = className.lastIndexOf('.');
		switch (part) {
		case PACKAGE:
			if (lastPeriod == -1)
				return "";
			return className.substring(0, lastPeriod);
		case NAME:
			if (lastPeriod == -1)
				return className;
			return className.substring(lastPeriod + 1);
		default:
			throw new RuntimeException(part.toString());
		}
	}
}
