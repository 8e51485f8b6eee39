package com.util.bean;

import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.FolderInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

/**
 * Provides general-purpose platform utilities.
 * 
 */
public class Platform {
	/**
	 * The OS type code for an unknown or unspecified OS.
	 */
	public static final int OS_UNKNOWN = 0;
	/**
	 * The OS type code for Windows.
	 */
	public static final int OS_WINDOWS = 1;
	/**
	 * The OS type code for Linux.
	 */
	public static final int OS_LINUX = 2;
	/**
	 * The OS type code for Solaris.
	 */
	public static final int OS_SOLARIS = 3;
	/**
	 * The OS type code for Mac OS X.
	 */
	public static final int OS_MACOS = 4;
	/**
	 * The OS type code for HP-UX.
	 */
	public static final int OS_HPUX = 5;
	/**
	 * The OS type code for AIX.
	 */
	public static final int OS_AIX = 6;
	/**
	 * The OS type code for FreeBSD
	 */
	public static final int OS_FREEBSD = 7;

	/**
	 * These are raw os.arch values, and isKnownArchitecture accepts only these five.
	 */
	private static final String ARCH_AMD64 = "amd64";
	private static final String ARCH_SPARCV9 = "sparcv9";
	private static final String ARCH_PPC64 = "ppc64";
	private static final String ARCH_IA64W = "IA64W";
	private static final String ARCH_PA_RISC2W = "PA_RISC2.0W";

	/**
	 * A constant representing an unknown platform.
	 */
	public static final String PLATFORM_UNKNOWN = "unknown";

	/**
	 * A constant representing Windows 32-bit.
	 */
	public static final String PLATFORM_WINDOWS = "windows";
	/**
	 * A constant representing Linux 32-bit x86.
	 */
	public static final String PLATFORM_LINUX_X86 = "linux-x86";
	/**
	 * A constant representing Solaris 32-bit SPARC.
	 */
	public static final String PLATFORM_SOLARIS_SPARC = "solaris-sparc";
	/**
	 * A constant representing Macintosh.
	 */
	public static final String PLATFORM_MACOS = "macos";
	/**
	 * A constant representing Windows 64-bit.
	 */
	public static final String PLATFORM_WINDOWS_X64 = "windows-x64";
	/**
	 * A constant representing Linux 64-bit x86.
	 */
	public static final String PLATFORM_LINUX_X64 = "linux-x64";
	/**
	 * A constant representing Solaris 64-bit SPARC.
	 */
	public static final String PLATFORM_SOLARIS_SPARCV9 = "solaris-sparcv9";

	/**
	 * A constant representing Solaris 32-bit x86.
	 */
	public static final String PLATFORM_SOLARIS_X86 = "solaris-x86";

	/**
	 * A constant representing Solaris 64-bit x86.
	 */
	public static final String PLATFORM_SOLARIS_X64 = "solaris-x64";

	/**
	 * A constant representing HP-UX 32-bit PA-RISC.
	 */
	public static final String PLATFORM_HPUX_PARISC = "hpux-parisc";

	/**
	 * A constant representing HP-UX 64-bit PA-RISC.
	 */
	public static final String PLATFORM_HPUX_PARISC64 = "hpux-parisc64";

	/**
	 * A constant representing HP-UX 32-bit IA64.
	 */
	public static final String PLATFORM_HPUX_IA64N = "hpux-ia64n";

	/**
	 * A constant representing HP-UX 64-bit IA64.
	 */
	public static final String PLATFORM_HPUX_IA64W = "hpux-ia64w";

	/**
	 * A constant representing AIX 32-bit PowerPC.
	 */
	public static final String PLATFORM_AIX_PPC = "aix-ppc";

	/**
	 * A constant representing AIX 64-bit PowerPC.
	 */
	public static final String PLATFORM_AIX_PPC64 = "aix-ppc64";
	
	public static final String PLATFORM_FREEBSD_X86 = "freebsd-x86";
	
	public static final String PLATFORM_FREEBSD_X64 = "freebsd-x64";
	
	public static final String PLATFORM_LINUX_PPC = "linux-ppc";
	
	public static final String PLATFORM_LINUX_PPC64 = "linux-ppc64";

	/**
	 * A constant representing Linux 32-bit ARM.
	 */
	public static final String PLATFORM_LINUX_ARM = "linux-arm";
	
	/**
	 * A constant representing Linux ARM (armhf).
	 */
	public static final String 	PLATFORM_LINUX_ARMHF = "linux-armhf";
	

	/**
	 * A property specifying that native (system-dependent) libraries should
	 * not be loaded or used, even when present.
	 */
	public static final String NO_NATIVE_LIBS_PROPERTY = "ejt.noNativeLibs";


	/**
	 * The <code>os.name</code> system property.
	 */
	public static final String OS_NAME = System.getProperty("os.name");
	/**
	 * The <code>os.arch</code> system property.
	 */
	public static final String OS_ARCH = System.getProperty("os.arch");
	/**
	 * The <code>os.version</code> system property.
	 */
	public static final String OS_VERSION = System.getProperty("os.version");

	/**
	 * The <code>sun.arch.abi</code> system property.
	 */
	public static final String SUN_ARCH_ABI = System.getProperty(
	        "sun.arch.abi", "");

	/**
	 * The <code>path.separator</code> system property.
	 */
	public static final String PATH_SEPARATOR = System.getProperty("path.separator");

	private static final String LIBRARY_PATH_PROPERTY = "java.library.path";

	/**
	 * Set once by the static block below. It is OS_UNKNOWN when no OS check matches.
	 */
	private static int osType;

	/**
	 * Provides an optional mechanism for setting properties.
	 */
	public static interface Initializer {
		/**
		 * Performs initialization of the <code>Platform</code> class.
		 */
		void initialize();
	}

	/**
	 * A representation for a platform.
	 */
	public static class PlatformRepresentation {
		private String osName;
		private String osArch;
		private String osVersion;
		private String abi;

		/**
		 * osName and osArch must be non-null because every check calls methods on them. osVersion
		 * is needed by the Mac OS 10.5 and Vista checks. abi is compared null-safely.
		 */
		public PlatformRepresentation(String osName, String osArch,
		        String osVersion, String abi) {
			this.osName = osName;
			this.osArch = osArch;
			this.osVersion = osVersion;
			this.abi = abi;
		}

		/**
		 * Returns whether this is SunOS.
		 * 
		 * @return whether this is SunOS.
		 */
		public boolean isSunOs() {
			// Exact, case-sensitive match, unlike the Linux, Windows and Mac checks, which
			// lowercase the name first.
			return osName.equals("SunOS");
		}

		/**
		 * Returns whether this is SPARC architecture.
		 * 
		 * @return whether this is SPARC architecture.
		 */
		public boolean isSparc() {
			return isSunOs() && osArch.equals("sparc");
		}

		/**
		 * Returns whether the platform is Solaris x86.
		 * 
		 * @return whether the platform is Solaris x86.
		 */
		public boolean isSolarisX86() {
			// Any arch containing "86" matches, so "x86", "i386" and "x86_64" count but "amd64"
			// does not.
			return isSunOs() && osArch.contains("86");
		}

		/**
		 * Returns whether the platform is Solaris X64.
		 * 
		 * @return whether the platform is Solaris X64.
		 */
		public boolean isSolarisAmd64() {
			return isSunOs() && osArch.equals(ARCH_AMD64);
		}

		/**
		 * Returns whether this is Solaris SPARC V9.
		 * 
		 * @return whether this is Solaris SPARC V9.
		 */
		public boolean isSolarisSparcV9() {
			return isSunOs() && osArch.equals(ARCH_SPARCV9);
		}

		/**
		 * Returns whether the platform is Linux.
		 * 
		 * @return whether the platform is Linux.
		 */
		public boolean isLinux() {
			return osName.toLowerCase().startsWith("linux");
		}

		/**
		 * Returns whether the platform is Linux 32 bit.
		 * 
		 * @return whether the platform is Linux 32 bit.
		 */
		public boolean isLinuxX86() {
			// Uses the same "86" substring rule as isSolarisX86.
			return isLinux() && osArch.contains("86");
		}

		/**
		 * Returns whether the platform is Linux AMD 64.
		 * 
		 * @return whether the platform is Linux AMD 64.
		 */
		public boolean isLinuxAmd64() {
			return isLinux() && osArch.equals(ARCH_AMD64);
		}

		/**
		 * Returns whether the platform is Aix.
		 * 
		 * @return whether the platform is Aix
		 */
		public boolean isAix() {
			// Whole-name match after lowercasing, so "AIX" matches but a name with any suffix does
			// not.
			return osName.toLowerCase().equals("aix");
		}
		
		
		public boolean isFreeBsd() {
			return osName.toLowerCase().equals("freebsd");
		}

		/**
		 * Returns whether the platform is FreeBSD x86.
		 * 
		 * @return whether the platform is FreeBSD x86.
		 */
		public boolean isFreeBsdX86() {
			return isFreeBsd() && osArch.contains("86");
		}

		/**
		 * Returns whether the platform is FreeBSD AMD 64.
		 * 
		 * @return whether the platform is FreeBSD AMD 64.
		 */
		public boolean isFreeBsdAmd64() {
			return isFreeBsd() && osArch.equals(ARCH_AMD64);
		}

		/**
		 * Returns whether the platform is Aix Ppc64.
		 * 
		 * @return whether the platform is Aix Ppc64
		 */
		public boolean isAixPpc64() {
			return isAix() && osArch.equals(ARCH_PPC64);
		}

		/**
		 * Returns whether the platform is Windows.
		 * 
		 * @return whether the platform is Windows.
		 */
		public boolean isWindows() {
			// Prefix match in any case, so every name starting with "win" counts.
			return osName.toLowerCase().startsWith("win");
		}

		/**
		 * Returns whether the platform is Windows x86.
		 * 
		 * @return whether the platform is Windows x86.
		 */
		public boolean isWindowsX86() {
			return isWindows() && osArch.contains("86");
		}

		/**
		 * Returns whether the platform is Windows X64.
		 * 
		 * @return whether the platform is Windows X64.
		 */
		public boolean isWindowsAmd64() {
			return isWindows() && osArch.equals(ARCH_AMD64);
		}

		/**
		 * Returns whether the platform is Mac OS.
		 * 
		 * @return whether the platform is Mac OS.
		 */
		public boolean isMacOs() {
			return osName.toLowerCase().startsWith("mac");
		}

		/**
		 * Returns whether the platform is Mac OS 10.5.
		 * 
		 * @return whether the platform is Mac OS 10.5.
		 */
		public boolean isMacOs105() {
			// Plain prefix test on the version, so "10.5" and "10.5.8" both match.
			return isMacOs() && osVersion.startsWith("10.5");
		}

		/**
		 * Returns whether this is ARM architecture on Linux
		 * 
		 * @return whether this is ARM architecture on Linux
		 */
		public boolean isLinuxArm() {
			return isLinux() && isArm();
		}
		
		public boolean isLinuxArmHf() {
			return isLinux() && isArmHf();
		}
		
		/**
		 * Returns whether this is PowerPC architecture on Linux
		 * 
		 * @return whether this is PowerPC architecture on Linux
		 */
		public boolean isLinuxPpc() {
			return isLinux() && isPpc();
		}
		
		/**
		 * Returns whether this is 64-bit PowerPC architecture on Linux
		 * 
		 * @return whether this is 64-bit PowerPC architecture on Linux
		 */
		public boolean isLinuxPpc64() {
			return isLinux() && isPpc64();
		}		

		private boolean isPpc() {
			return osArch.equals("ppc");
		}
		
		private boolean isPpc64() {
			return osArch.equals("ppc64");
		}

		/**
		 * Obtain whether this is an ARM processor with the "gnueabi" ABI.
		 * 
		 * @return whether this is an ARM processor with the "gnueabi" ABI.
		 */
		private boolean isArmHf() {
			// abi comes from sun.arch.abi, which is "" for the current platform when unset, so
			// this is then false.
			return isArm() && "gnueabi".equals(abi);
		}

		private boolean isArm() {
			// Prefix match, so "arm" and longer values such as "armv7l" both count.
			return osArch.startsWith("arm");
		}
		
		/**
		 * Detects Windows 2000 and Windows XP platforms.
		 * 
		 * @return <code>true</code> if the platform is either running Window
		 * 2000 or Windows XP.
		 */
		public boolean isWindows2000OrXp() {
			// Case-sensitive prefixes on the full OS name.
			return osName.startsWith("Windows 2000")
			        || osName.startsWith("Windows XP");
		}
		
		/**
		 * Detects Windows XP (but not Windows 2000).
		 * 
		 * @return <code>true</code> if the platform is running Windows XP
		 */
		public boolean isWindowsXp() {
			return osName.startsWith("Windows XP");
		}		

		/**
		 * Returns whether the platform is Windows Vista.
		 * 
		 * @return whether the platform is Windows Vista.
		 */
		public boolean isWindowsVista() {
			// A "Windows NT" name also counts when its version starts with "6".
			return osName.toLowerCase().startsWith("windows vista")
			        || (osName.toLowerCase().startsWith("windows nt") && osVersion
			                .startsWith("6"));
		}
		
		/**
		 * Returns whether the platform is HP-UX.
		 * 
		 * @return true if the platform is HP-UX
		 */
		public boolean isHpUx() {
			return osName.equals("HP-UX");
		}

		/**
		 * Returns whether the platform is any HP-UX PA-RISC architecture 
		 * 
		 * @return true if the platform is any HP-UX PA-RISC architecture
		 */
		public boolean isHpUxAny() {
			// Only PA-RISC counts here, so HP-UX on any other arch is false. getPlatformName
			// relies on that to fall through to IA64.
			return isHpUxPaRisc() || isHpUxPaRisc64();
		}

		/**
		 * Returns whether the platform is 32-bit HP-UX PA-RISC
		 * 
		 * @return true if the platform is HP-UX PA-RISC
		 */
		public boolean isHpUxPaRisc() {
			// "PA_RISC2.0" is the 32-bit arch. The 64-bit one is ARCH_PA_RISC2W.
			return isHpUx() && osArch.equals("PA_RISC2.0");
		}

		/**
		 * Returns whether the platform is 64-bit HP-UX PA-RISC
		 * 
		 * @return true if the platform is HP-UX PA-RISC
		 */
		public boolean isHpUxPaRisc64() {
			return isHpUx() && osArch.equals(ARCH_PA_RISC2W);
		}

		/**
		 * Returns whether the current platform is a known architecture.
		 * 
		 * @return true if the platform is a known architecture, false otherwise.
		 */
		public boolean isKnownArchitecture() {
			return Platform.isKnownArchitecture(osArch);
		}

		@Override
		public String toString() {
			// abi is left out of the text.
			return "PlatformRepresentation{" + "osName='" + osName + '\''
			        + ", osArch='" + osArch + '\'' + ", osVersion='"
			        + osVersion + '\'' + '}';
		}
	}

	/**
	 * A representation for the current platform.
	 */
	public static final PlatformRepresentation current = new PlatformRepresentation(
	        OS_NAME, OS_ARCH, OS_VERSION, SUN_ARCH_ABI);

	/**
	 * Whether the Java runtime is 64-bit.
	 */
	public static final boolean is64Bit;
	static {
		// Defaults to "32" when the property is absent, so an unreported data model counts as
		// 32-bit.
		String sunArchData = System.getProperty("sun.arch.data.model", "32");
		is64Bit = sunArchData.equals("64");
	}

	private static File baseDirectory;
	private static Properties environmentProperties;

	private static String[] scriptExtensions;

	private static Initializer initializer;
	private static boolean initialized = false;

	// Runs after "current" is set, since the OS checks use it.
	static {
		// The first matching check wins, so Windows takes precedence over every later test.
		if (isWindows()) {
			osType = OS_WINDOWS;
		} else if (isLinux()) {
			osType = OS_LINUX;
		} else if (isSolaris()) {
			osType = OS_SOLARIS;
		} else if (isMacOs()) {
			osType = OS_MACOS;
		} else if (isHpUx()) {
			osType = OS_HPUX;
		} else if (isAix()) {
			osType = OS_AIX;
		} else if (isFreeBsd()) {
			osType = OS_FREEBSD;
		} else {
			osType = OS_UNKNOWN;
		}
	}

	private Platform() {
		// Disallow instances of this type.
	}

	/**
	 * Sets an <code>Initializer</code> for <code>Platform</code>. The
	 * initializer is run at most once by {@link #runInitializer()}.
	 * 
	 * @param newInitializer
	 *            The <code>Initializer</code> to set.
	 * @see #runInitializer()
	 */
	public static void setInitializer(Initializer newInitializer) {
		// Setting a new initializer after runInitializer has run has no effect, because the
		// initialized flag stays set.
		Platform.initializer = newInitializer;
	}

	/**
	 * Sets the application base directory.
	 * 
	 * @param file
	 *            The application base directory.
	 */
	public static void setBaseDirectory(File file) {
		baseDirectory = file;
	}

	/**
	 * Returns the application base directory.
	 * 
	 * @return the application base directory.
	 */
	public static File getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Runs the initializer set by the caller if it wasn't explicitly run
	 * before.
	 * 
	 * @see #setInitializer(Initializer)
	 */
	public synchronized static void runInitializer() {
		// Synchronized so that concurrent callers run the initializer once. If initialize()
		// throws, the flag stays false and the next call tries again.
		if (initializer != null && !initialized) {
			initializer.initialize();
			initialized = true;
		}
	}

	/**
	 * Adds the specified file to the library path property.
	 * 
	 * @param file
	 *            The file to add to the library path property.
	 * @return True if the call succeeded; false otherwise.
	 */
	public static boolean addToLibraryPath(File file) {
		// A null file returns false and leaves the property untouched.
		if (file == null) {
			return false;
		}

		String property = System.getProperty(LIBRARY_PATH_PROPERTY);
		String path = file.getPath();
		String newVal;
		// A missing or blank property is replaced outright, so no leading separator is added.
		if ((property == null) || (property.trim().length() == 0)) {
			newVal = path;
		} else {
			// Substring test against the whole property: if the path appears anywhere in it,
			// nothing changes and the call reports success.
			if (property.contains(path))
				return true;
			// Prepended so the new directory is searched first. Example: "/opt/lib" + ":" +
			// "/usr/lib" gives "/opt/lib:/usr/lib".
			newVal = path + File.pathSeparator + property;
		}
		System.setProperty(LIBRARY_PATH_PROPERTY, newVal);
		// ClassLoader caches the parsed library path in its private static sys_paths, and nulling
		// it makes the next native load re-read java.library.path. If the field can't be reached,
		// the property stays changed but false is returned.
		try {
			final Field fieldSysPath = ClassLoader.class
			        .getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			fieldSysPath.set(null, null);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static void openMailClient(String recipient, String subject,
	        String body) {
		StringBuilder sb = new StringBuilder();
		sb.append("mailto:");
		sb.append(recipient);
		if (subject != null) {
			sb.append("?subject=");
			sb.append(subject);
		}

		if (body != null) {
			// The first query parameter takes "?" and the second takes "&".
			if (subject == null) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append("body=");
			sb.append(body);
		}

		try {
			// Only spaces are encoded before parsing. A MalformedURLException is printed and
			// swallowed, so the caller gets no signal.
			Util.showUrl(new URL(encodeSpaces(sb.toString())));
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns whether the platform is Solaris.
	 * 
	 * @return whether the platform is Solaris.
	 */
	public static boolean isSolaris() {
		return current.isSunOs();
	}

	/**
	 * Returns whether the platform is Solaris SPARC.
	 * 
	 * @return whether the platform is Solaris SPARC.
	 */
	public static boolean isSolarisSparc() {
		return current.isSparc();
	}

	/**
	 * Returns whether the platform is Solaris x86.
	 * 
	 * @return whether the platform is Solaris x86.
	 */
	public static boolean isSolarisX86() {
		return current.isSolarisX86();
	}

	/**
	 * Returns whether the platform is Solaris X64.
	 * 
	 * @return whether the platform is Solaris X64.
	 */
	public static boolean isSolarisX64() {
		return current.isSolarisAmd64();
	}

	/**
	 * Returns whether the platform is Solaris SPARC V9.
	 * 
	 * @return whether the platform is Solaris SPARC V9.
	 */
	public static boolean isSolarisSparcV9() {
		return current.isSolarisSparcV9();
	}

	/**
	 * Returns whether the platform is Linux.
	 * 
	 * @return whether the platform is Linux.
	 */
	public static boolean isLinux() {
		return current.isLinux();
	}

	/**
	 * Returns whether the platform is Linux x86.
	 * 
	 * @return whether the platform is Linux x86.
	 */
	public static boolean isLinuxX86() {
		return current.isLinuxX86();
	}

	/**
	 * Returns whether the platform is Linux X64.
	 * 
	 * @return whether the platform is Linux X64.
	 */
	public static boolean isLinuxX64() {
		return current.isLinuxAmd64();
	}

	
	/**
	 * Returns whether the platform is AIX.
	 * 
	 * @return whether the platform is AIX.
	 */
	public static boolean isAix() {
		return current.isAix();
	}

	/**
	 * Returns whether the platform is FreeBSD.
	 * 
	 * @return whether the platform is FreeBSD.
	 */
	public static boolean isFreeBsd() {
		return current.isFreeBsd();
	}

	/**
	 * Returns whether the platform is FreeBSD x86.
	 * 
	 * @return whether the platform is FreeBSD x86.
	 */
	public static boolean isFreeBsdX86() {
		return current.isFreeBsdX86();
	}

	/**
	 * Returns whether the platform is FreeBSD X64.
	 * 
	 * @return whether the platform is FreeBSD X64.
	 */
	public static boolean isFreeBsdX64() {
		return current.isFreeBsdAmd64();
	}

	
	/**
	 * Returns whether the platform is AIX Ppc64.
	 * 
	 * @return whether the platform is AIX Ppc64.
	 */
	public static boolean isAixPpc64() {
		return current.isAixPpc64();
	}

	/**
	 * Returns whether the platform is Windows.
	 * 
	 * @return whether the platform is Windows.
	 */
	public static boolean isWindows() {
		return current.isWindows();
	}

	/**
	 * Returns whether the platform is Windows x86.
	 * 
	 * @return whether the platform is Windows x86.
	 */
	public static boolean isWindowsX86() {
		return current.isWindowsX86();
	}

	/**
	 * Returns whether the platform is Windows X64.
	 * 
	 * @return whether the platform is Windows X64.
	 */
	public static boolean isWindowsX64() {
		return current.isWindowsAmd64();
	}

	/**
	 * Returns whether the platform is Mac OS.
	 * 
	 * @return whether the platform is Mac OS.
	 */
	public static boolean isMacOs() {
		return current.isMacOs();
	}

	/**
	 * Returns whether the platform is Mac OS 10.5.
	 * 
	 * @return whether the platform is Mac OS 10.5.
	 */
	public static boolean isMacOs105() {
		return current.isMacOs105();
	}
	/**
	 * Returns whether the platform is Linux ARM
	 * 
	 * @return whether the platform is Linux ARM.
	 */
	public static boolean isLinuxArm() {
		return current.isLinuxArm();
	}

	/**
	 * Returns whether the platform is Linux ARM with the hard-float ABI
	 * 
	 * @return whether the platform is Linux ARM with the hard-float ABI.
	 */
	public static boolean isLinuxArmHf() {
		return current.isLinuxArmHf();
	}

	/**
	 * Returns whether the platform is Linux PowerPC
	 * 
	 * @return whether the platform is Linux PowerPC.
	 */
	public static boolean isLinuxPpc() {
		return current.isLinuxPpc();
	}

	/**
	 * Returns whether the platform is Linux PowerPC 64bit
	 * 
	 * @return whether the platform is Linux PowerPC 64bit.
	 */
	public static boolean isLinuxPpc64() {
		return current.isLinuxPpc64();
	}
	
	/**
	 * Detects Windows 2000 and Windows XP platforms.
	 * 
	 * @return <code>true</code> if the platform is either running Window
	 * 2000 or Windows XP.
	 */
	public static boolean isWindows2000OrXp() {
		return current.isWindows2000OrXp();
	}
	
	/**
	 * Detects Windows XP (but not Windows 2000).
	 * 
	 * @return <code>true</code> if the platform is running Windows XP
	 */
	public static boolean isWindowsXp() {
		return current.isWindowsXp();
	}	

	/**
	 * Returns whether the platform is PowerPC
	 * 
	 * @return whether the platform is PowerPC.
	 */
	private static boolean isPpc() {
		return current.isPpc();
	}
	
	
	/**
	 * Returns whether the platform is PowerPC 64bit.
	 * 
	 * @return whether the platform is PowerPC 64bit.
	 */
	private static boolean isPpc64() {
		return current.isPpc64();
	}	

	/**
	 * Returns whether the platform is ARM
	 * 
	 * @return whether the platform is ARM.
	 */
	private static boolean isArm() {
		return current.isArm();
	}

	/**
	 * Returns whether the platform is Windows Vista.
	 * 
	 * @return whether the platform is Windows Vista.
	 */
	public static boolean isWindowsVista() {
		return current.isWindowsVista();
	}
	
	/**
	 * Returns whether the platform is HP-UX.
	 * 
	 * @return true if the platform is HP-UX
	 */
	public static boolean isHpUx() {
		return current.isHpUx();
	}

	/**
	 * Returns whether the platform is any HP-UX PA-RISC architecture 
	 * 
	 * @return true if the platform is any HP-UX PA-RISC architecture
	 */
	public static boolean isHpUxAny() {
		return current.isHpUxAny();
	}

	/**
	 * Returns whether the platform is 32-bit HP-UX PA-RISC
	 * 
	 * @return true if the platform is HP-UX PA-RISC
	 */
	public static boolean isHpUxPaRisc() {
		return current.isHpUxPaRisc();
	}

	/**
	 * Returns whether the platform is 64-bit HP-UX PA-RISC
	 * 
	 * @return true if the platform is HP-UX PA-RISC
	 */
	public static boolean isHpUxPaRisc64() {
		return current.isHpUxPaRisc64();
	}

	/**
	 * Returns the directory where Java VMs are expected to be found.
	 * This is only non-null on Windows and Mac OS.
	 * 
	 * @return the default Java location on the current platform
	 */
	public static File getDefaultJavaDirectory() {
		if (isWindows()) {
			return new File(WinFileSystem.getProgramFilesDirectory(), "Java");
		} else if (isMacOs()) {
			// Returns the same directory that getJavaSearchDirectories checks first on Mac OS.
			return new File("/Library/Java/JavaVirtualMachines");
		} else {
			return null; //Not known on other platform.
		}
	}

	/**
	 * Returns the directories that should be searched for potential Java installations.
	 * @return the java search directories for the target platform.
	 */
	public static File [] getJavaSearchDirectories() {
		List<File> searchDirs = new ArrayList<File>();
		if (isWindows()) {
			// Every filesystem root is a candidate on Windows, and addIfSearchable decides which
			// ones are kept.
			for (File root : File.listRoots()) {
				addIfSearchable(searchDirs, root);
			}
		} else if (isMacOs()) {
			addIfSearchable(searchDirs, new File("/Library/Java/JavaVirtualMachines"));
			addIfSearchable(searchDirs, new File("/System/Library/Java/JavaVirtualMachines"));
		} else {
			addIfSearchable(searchDirs, new File("/usr"));
			addIfSearchable(searchDirs, new File("/opt"));
			addIfSearchable(searchDirs, new File("/home"));
		}
		// The result may be an empty array when no candidate passes.
		return searchDirs.toArray(new File[searchDirs.size()]);
	}

	private static void addIfSearchable(List<File> searchDirs, File path) {
		if (isWindows()) { // only fixed drives (type 3) unless native libraries are disabled
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case.
            if (Boolean.getBoolean(Platform.NO_NATIVE_LIBS_PROPERTY)) {
                // assume all local and remote files as usable
                searchDirs.add(path);
            } else if (FolderInfo.getDriveType(path.getPath()) == 3) {
                searchDirs.add(path);
            }
        } else {
            // Outside Windows, existence alone decides.
            if (path.exists()) {
                searchDirs.add(path);
            }
        }
	}

	/**
	 * Return a platform-specific string identifying its type.
	 * 
	 * @param pointerSized64
	 *            If true, a 64-bit target platform should be returned.
	 *            Otherwise 32-bit should be assumed, if the OS is not already
	 *            64-bit.
	 * @return The name of the platform.
	 */
	public static String getPlatformName(boolean pointerSized64) {
		// The order of checks matters. Armhf comes before arm because every armhf platform is also
		// arm. PA-RISC comes before plain HP-UX, which then maps to IA64. SPARC comes before other
		// Solaris, which then maps to x86/x64.
		if (isWindows()) {
			// On Windows the flag alone picks the name, whatever os.arch says.
			return pointerSized64 ? PLATFORM_WINDOWS_X64 : PLATFORM_WINDOWS;
		} else if (isLinuxX86() || isLinuxX64()) {
			// Both x86 and amd64 Linux land here. The flag, not os.arch, picks the bitness, so
			// false yields "linux-x86" even on amd64.
			return pointerSized64 ? PLATFORM_LINUX_X64 : PLATFORM_LINUX_X86;
		} else if (isLinuxArmHf()) {
			// The ARM names ignore the flag, as Mac OS does below.
			return PLATFORM_LINUX_ARMHF;
		} else if (isLinuxArm()) {
			return PLATFORM_LINUX_ARM;
		} else if (isSolarisSparc() || isSolarisSparcV9()) {
			return pointerSized64 ? PLATFORM_SOLARIS_SPARCV9
			        : PLATFORM_SOLARIS_SPARC;
		} else if (isSolaris()) {
			return pointerSized64 ? PLATFORM_SOLARIS_X64 : PLATFORM_SOLARIS_X86;
		} else if (isMacOs()) {
			return PLATFORM_MACOS;
		} else if (isHpUxAny()) { 
			return pointerSized64 ? PLATFORM_HPUX_PARISC64 : PLATFORM_HPUX_PARISC;
		} else if (isHpUx()) { // IA64N and IA64W
			return pointerSized64 ? PLATFORM_HPUX_IA64W : PLATFORM_HPUX_IA64N;
		} else if (isAix()) {
			return pointerSized64 ? PLATFORM_AIX_PPC64 : PLATFORM_AIX_PPC;
		} else if (isLinuxPpc()
				|| isLinuxPpc64()) {
			return pointerSized64 ? PLATFORM_LINUX_PPC64 : PLATFORM_LINUX_PPC;
		} else if (isFreeBsd()) {
			return pointerSized64 ? PLATFORM_FREEBSD_X64 : PLATFORM_FREEBSD_X86;
		} else {
			// Failed to detect the platform name.
			// Return unknown.
			return PLATFORM_UNKNOWN;
		}
	}

	/**
	 * Returns the family of the current platform. This is the same as the value
	 * resulting from {@link #getPlatformName(boolean)} except that the hyphen
	 * and the architecture are removed.
	 * 
	 * @return The name of platform family.
	 */
	public static String getPlatformFamily() {
		// Uses the 32-bit name, but the suffix is dropped anyway, so the flag doesn't matter.
		// Example: "solaris-sparc" gives "solaris", while "windows", "macos" and "unknown" have no
		// hyphen and come back unchanged.
		String platformName = getPlatformName(false);
		int dashPos = platformName.indexOf('-');
		if (dashPos > -1) {
			return platformName.substring(0, dashPos);
		} else {
			return platformName;
		}
	}

	/**
	 * Returns the native library file name for the supplied library.
	 * 
	 * @param libName
	 *            The library name.
	 * @return The native library file name for the current platform.
	 */
	public static String getNativeLibraryFileName(String libName) {
		if (isWindows()) {
			// Example for libName "foo": "foo.dll" on Windows, "libfoo.jnilib" on Mac OS,
			// "libfoo.sl" on PA-RISC HP-UX, and "libfoo.so" elsewhere, including IA64 HP-UX.
			return libName + ".dll";
		} else if (isMacOs()) {
			return "lib" + libName + ".jnilib";
		}
		else if (isHpUxAny())
		{
			return "lib" + libName + ".sl";
		} else {
			return "lib" + libName + ".so";
		}
	}

	/**
	 * Returns the native library file extension (without the dot).
	 * 
	 * @return the native library file extension (without the dot).
	 */
	public static String getNativeLibraryExtension() {
		if (isWindows()) {
			return "dll";
		} else if (isMacOs()) {
			// On Mac OS this differs from the ".jnilib" suffix that getNativeLibraryFileName uses,
			// so the two can't be combined to build a name there.
			return "dylib";
		}
		else if (isHpUxAny())
		{
			return "sl";
		} else {
			return "so";
		}
	}

	/**
	 * Returns an object containing the OS environment variables.
	 */
	public static Properties getEnvironment() {
		// Loaded on first call and then cached. Later changes to the process environment are not
		// seen, and callers share the same Properties object.
		if (environmentProperties == null) {
			loadEnvironment();
		}
		return environmentProperties;
	}

	/**
	 * Returns the library path variable for the current OS.
	 */
	public static String getLibraryPathVariable() {
		return getLibraryPathEnvName(osType);
	}

	/**
	 * Returns the library path variable for the supplied OS type.
	 * 
	 * @param osType
	 *            The OS type.
	 * @see #OS_UNKNOWN
	 * @see #OS_WINDOWS
	 * @see #OS_LINUX
	 * @see #OS_SOLARIS
	 * @see #OS_MACOS
	 * @see #OS_HPUX
	 * @see #OS_AIX
	 */
	public static String getLibraryPathEnvName(int osType) {
		// Linux, Solaris, FreeBSD and unknown types all fall to the default.
		switch (osType) {
		case OS_WINDOWS:
			return "PATH";
		case OS_MACOS:
			return "DYLD_LIBRARY_PATH";
		case OS_HPUX:
			return "SHLIB_PATH";
		case OS_AIX:
			return "LIBPATH";
		default:
			return "LD_LIBRARY_PATH";
		}
	}

	/**
	 * Wraps a shell script command so it will be executed in a terminal window.
	 * 
	 * @param command
	 *            The command to wrap.
	 * @return An array of terminal window and command strings.
	 */
	public static String[] wrapCommand(String command) {
		return wrapWithShell(new String[] { command });
	}

	/**
	 * Wraps a shell script array so it will be executed in a terminal window.
	 * 
	 * @param commands
	 *            The commands to wrap.
	 * @return An array of terminal window and command strings.
	 */
	public static String[] wrapWithShell(String[] commands) {
		String[] wrappers;
		// "start /WAIT" opens a new console and waits for it to close, and the inner "cmd /K"
		// keeps that console open after the command. Elsewhere "xterm -hold" keeps the window open
		// after "-e" runs.
		if (Platform.isWindows()) {
			wrappers = new String[] { "cmd", "/C", "start", "/WAIT", "cmd",
			        "/K" };
		} else {
			wrappers = new String[] { "xterm", "-hold", "-e" };
		}
		// Example: wrapCommand("ls") outside Windows gives {"xterm", "-hold", "-e", "ls"}.
		String[] wrappedArray = new String[wrappers.length + commands.length];
		System.arraycopy(wrappers, 0, wrappedArray, 0, wrappers.length);
		System.arraycopy(commands, 0, wrappedArray, wrappers.length,
		        commands.length);
		return wrappedArray;
	}

	private static void parseEnvLine(String line) {
		// Splits at the first "=", so "A=b=c" gives key "A" and value "b=c". Lines without "=" are
		// dropped.
		int index = line.indexOf('=');
		if (index > -1) {
			String key = line.substring(0, index);
			String value = line.substring(index + 1);
			environmentProperties.setProperty(key, value);
		}
	}

	private static void loadWindowsEnvironment() {
        // With native libraries disabled, the output of the shell's set command is parsed instead.
        if (Boolean.getBoolean(NO_NATIVE_LIBS_PROPERTY)) {
            runEnvCommand("cmd.exe /c set");
        } else {
            // This replaces the Properties object created by loadEnvironment rather than filling
            // it.
            environmentProperties = WinEnvVars.getenv();
        }
	}

	private static void loadUnixEnvironment() {
		runEnvCommand("/usr/bin/env");
	}

	private static void runEnvCommand(String command) {
		try {
			// Output is read until the end of the stream. An IOException keeps whatever was parsed
			// so far.
			Process proc = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(
			        proc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				parseEnvLine(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the environment variables into the environmentProperties
	 * variable.
	 */
	private static void loadEnvironment() {
		// Created before parsing, because parseEnvLine writes into this field.
		environmentProperties = new Properties();
		String ver = System.getProperty("java.version");
		// This is a lexicographic string compare, not a numeric one. "1.4.2" sorts below "1.5",
		// while "1.6.0" and "17" do not.
		if (ver.compareTo("1.5") >= 0) {
			environmentProperties.putAll(System.getenv());
		} else {
			if (isWindows()) {
				loadWindowsEnvironment();
			} else {
				loadUnixEnvironment();
			}
		}
	}

	/**
	 * Returns the Java VM launcher executable name for the current OS.
	 * 
	 * @return the Java VM launcher executable name for the current OS.
	 */
	public static String getJavawName() {
		if (isWindows()) {
			return "javaw.exe";
		}
		return "java";
	}

	/**
	 * Returns the JavaWS launcher executable name for the current OS.
	 * 
	 * @return the JavaWS launcher executable name for the current OS.
	 */
	public static String getJavawsName() {
		if (isWindows()) {
			return "javaws.exe";
		}
		return "javaws";
	}

	/**
	 * Returns the executable name for the Java VM console (java.exe on
	 * Windows).
	 * 
	 * @return the executable name for the Java VM console (java.exe on
	 *         Windows).
	 */
	public static String getJavaName() {
		if (isWindows()) {
			return "java.exe";
		}
		return "java";
	}

	/**
	 * Returns the Javadoc Utility executable name for the current OS.
	 * 
	 * @return the Javadoc Utility executable name for the current OS.
	 */
	public static String getJavadocName() {
		if (isWindows()) {
			return "javadoc.exe";
		}
		return "javadoc";
	}

	/**
	 * Returns whether the platform is a known architecture.
	 * 
	 * @return true if the platform is a known architecture, false otherwise.
	 */
	public static boolean hasKnownArchitecture() {
		return current.isKnownArchitecture();
	}

	/**
	 * Returns whether the platform is a known architecture.
	 * 
	 * @param osArch
	 *            The operating system architecture.
	 * @return true if the platform is a known architecture, false otherwise.
	 */
	public static boolean isKnownArchitecture(String osArch) {
		// These are the 64-bit architectures.
		return osArch.equals(ARCH_AMD64) || osArch.equals(ARCH_SPARCV9)
		        || osArch.equals(ARCH_PPC64) || osArch.equals(ARCH_IA64W)
		        || osArch.equals(ARCH_PA_RISC2W);
	}

	/**
	 * Get the icon that should be used for the current platform.
	 * @param requestedIcon The icon requested without consideration of the platform.
	 * @return The icon, or null if null is the correct choice for the current platform
	 * and requested icon. 
	 */
	public static Icon iconForPlatform(Icon requestedIcon) {
		// Mac OS always gets no icon, whatever was requested.
		if (isMacOs()) {
			return null;
		}

		// assume that all other platform support the L&F icon.
		return requestedIcon;
	}

	/**
	 * Get script extensions supported by the current platform.
	 * On unix-platforms an empty extension is included for scripts
	 * without explicit extension. 
	 * @return script extensions supported by the current platform.
	 */ 
	public static String[] getScriptExtensions() {
		// Computed once from osType and cached. Callers share this array, so changes to its
		// elements show up in later calls.
		if (scriptExtensions == null) {
			scriptExtensions = getScriptExtensions(osType);
		}

		return scriptExtensions;
	}

	/**
	 * Returns an array of valid script file extensions for the supplied OS
	 * type.
	 * 
	 * @param platform
	 *            The OS type.
	 * @see #OS_UNKNOWN
	 * @see #OS_WINDOWS
	 * @see #OS_LINUX
	 * @see #OS_SOLARIS
	 * @see #OS_MACOS
	 * @see #OS_HPUX
	 * @see #OS_AIX
	 * @return The valid script file extensions.
	 */
	public static String[] getScriptExtensions(int platform) {
		switch (platform) {
		case OS_WINDOWS:
			return new String[] { "bat", "cmd" };
		default:
			return new String[] { "", "sh" };
		}
	}

	/**
	 * Returns the batch file comment prefix for the current platform.
	 * 
	 * @return The comment prefix ('rem' for Windows and '#' for all Unix-like
	 *         platforms).
	 */
	public static String getCommentPrefix() {
		return getCommentPrefix(osType);
	}

	/**
	 * Returns the batch-file comment prefix for the supplied OS type.
	 * 
	 * @param osType
	 *            The OS type.
	 * @see #OS_UNKNOWN
	 * @see #OS_WINDOWS
	 * @see #OS_LINUX
	 * @see #OS_SOLARIS
	 * @see #OS_MACOS
	 * @see #OS_HPUX
	 * @see #OS_AIX
	 * @return The comment prefix ('rem' for Windows and '#' for all Unix-like
	 *         platforms).
	 */
	public static String getCommentPrefix(int osType) {
		switch (osType) {
		case OS_WINDOWS:
			return "rem";
		default:
			return "#";
		}
	}

	private static String encodeSpaces(String url) {
		StringBuilder sb = new StringBuilder();
		int len = url.length();
		for (int i = 0; i < len; i++) {
			// Only spaces are encoded, and every other character passes through. Example: "a b"
			// becomes "a%20b".
			if (url.charAt(i) == ' ') {
				sb.append("%20");
			} else {
				sb.append(url.charAt(i));
			}
		}
		return sb.toString();
	}

	
	/**
	 * Returns a system-dependent temporary directory value.
	 * @return A platform-specific temporary directory.
	 */
	public static String getTempDirectory() {
		if (Platform.isWindows()) {
            // Fallbacks in order: TMP, TEMP, USERPROFILE, the Windows directory, SystemRoot, then
            // a fixed path. The first non-null value wins, even if it is empty.
            String env = System.getenv("TMP");
            if (env == null) {
                env = System.getenv("TEMP");
            }
            if (env == null) {
                env = System.getenv("USERPROFILE");
            }
            if (env == null) {
                // Throwable is caught so that any failure from this lookup moves on to the next
                // fallback.
                try {
                    File sysDir = WinFileSystem.getWindowsDirectory();
                    if (sysDir != null) {
                        env = sysDir.getAbsolutePath();
                    }
                } catch (Throwable e) {
                    // Ignored
                }
            }
            if (env == null) {
                env = System.getenv("SystemRoot");
            }
            if (env == null) {
                env = "c:\\windows";
            }
            return env;
        } else if (Platform.isMacOs()) {
            // TMPDIR is returned as-is when set.
            String env = System.getenv("TMPDIR");
            if (env == null) {
                env = "/tmp";
            }
            return env;
        } else {
            // Other platforms always get /tmp, and no environment variable is consulted.
            return "/tmp";
        }
	}
}
