/*
 * Identifies a snapshot file's format from its first 20 bytes. If the first two bytes mark gzip
 * data, detect rewinds and rereads the header through a GZIPInputStream, and detectFromBytes then
 * compares fixed byte patterns and the HPROF header strings. Short files, read errors and
 * unmatched headers all give null.
 */
package com.zendeno.core.session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public enum SnapshotFormat {
	ZENDENO( "ZendeNo", false ),
	HPROF( "HPROF", true ),
	PHD( "PHD", true ),
	;

	private static final int HEADER_SIZE = 20;

	private String label;
    private final boolean compressed;

    private SnapshotFormat( String label, boolean compressed) {
		this.label = label;
        this.compressed = compressed;
    }

	public static SnapshotFormat detect( File file ) {
		// The test is strictly greater, so a file of exactly 20 bytes yields null.
		if ( file.length() > HEADER_SIZE ) {
			InputStream is = null;
			try {
				byte[] data = new byte[HEADER_SIZE];
				is = new BufferedInputStream( new FileInputStream( file ) );
				// Marking with a limit of the header size lets reset rewind to the start after the
				// 20-byte read.
				is.mark( HEADER_SIZE );
				is.read( data );
				if ( data[0] == 31 && data[1] == (byte)139 ) {
					// compressed - try to decode gzip
					Arrays.fill( data, (byte)0 );
					is.reset();
					is = new GZIPInputStream( is );
					is.read( data );
				}
				return detectFromBytes( data );
			}
			catch ( IOException e ) {
				//closed by finally block
			}
			finally {
				if ( is != null ) {
					try {
						is.close();
					}
					catch ( IOException e ) {
						//ignore
					}
				}
			}
		}
		return null;
	}

	private static SnapshotFormat detectFromBytes( byte[] array ) {
		if ( array[0] == (byte) 0xCA && array[1] == (byte) 0xFE &&
				array[2] == (byte) 0xD0 && array[3] == (byte) 0x0D ) {
			return ZENDENO;
		}
		if ( array[0] == (byte) 0x00 && array[1] == (byte) 0x12 &&
				array[2] == (byte) 'p' && array[3] == (byte) 'o' &&
				array[4] == (byte) 'r' && array[5] == (byte) 't' &&
				array[6] == (byte) 'a' && array[7] == (byte) 'b' ) {
			return PHD;
		}
		if ( matchesHeader( array, "JAVA PROFILE 1.0.1" ) ||
			 matchesHeader( array, "JAVA PROFILE 1.0.2" ) ||
			 matchesHeader( array, "JAVA PROFILE 1.0.3" ) ) {
			return HPROF;
		}
		return null;
	}

	/**
	 * Collects bytes up to the first zero or the end of the array, so an 18-character HPROF name
	 * must be followed by a zero, and a header with no zero yields 20 characters that cannot
	 * match.
	 */
	private static boolean matchesHeader( byte[] data, String expected ) {
		int bytesRead = 0;
		StringBuilder buffer = new StringBuilder( HEADER_SIZE );
		while ( bytesRead < data.length ) {
			byte b = data[bytesRead++];
			if ( b == 0 ) {
				break;
			}
			buffer.append( (char)b );
		}
		return buffer.toString().equals( expected );
	}


	public String getLabel() {
		return label;
	}

    public boolean isCompressed() {
        return compressed;
    }
}
