/*
 * Declares a source for a File whose retrieval may fail with IOException.
 */
package com.zendeno.core.util;

import java.io.File;
import java.io.IOException;

public interface FileProvider {
	File getFile() throws IOException;
}
