package cta.archiver;

import com.sri.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.NumberFormat;

/**
 * Class to manage the compression of BLOBs.  Does not compute checksums.
 */

public class BlobCompressor
	extends Logger
{

    public final static String BLOB_COMPRESS_NONE_KW = "none";
    public final static String BLOB_COMPRESS_ZLIB_KW = "zlib";
    public final static String BLOB_COMPRESS_GZIP_KW = "gzip";
    public final static String BLOB_COMPRESS_METHODS = "none, zlib, gzip";

    private String compressMethod;
    private int compressThreshold;
    /**
     * Stays null for method "none", and then no blob is compressed.
     */
    Constructor compOSConstructor; // constructs output stream for compression

    // Keep statistics.
    private long totalBlobs; // number of input blobs
    private long compressedBlobs; // number of blobs compressed
    private long totalInBytes; // number of input bytes
    private long totalOutBytes; // number of output bytes
    private long totalInBytesC; // number of input bytes of compressed blobs
    private long totalOutBytesC; // number of output bytes of compressed blobs

    public BlobCompressor(String method, int threshold)
	    throws Exception {

	// Lowercased so "GZIP" is accepted; a null method throws NullPointerException.
	compressMethod = method.toLowerCase();
	compressThreshold = threshold;
	compOSConstructor = null;

	totalBlobs = 0;
	compressedBlobs = 0;
	totalInBytes = 0;
	totalOutBytes = 0;
	totalInBytesC = 0;
	totalOutBytesC = 0;

	Class compOSClass = null; // compression output stream class

	if (compressMethod.equals(BLOB_COMPRESS_NONE_KW)) {
	    // No compression.
	    compOSClass = null;
	}
	else
	if (compressMethod.equals(BLOB_COMPRESS_ZLIB_KW)) {
	    compOSClass = java.util.zip.DeflaterOutputStream.class;
	}
	else
	if (compressMethod.equals(BLOB_COMPRESS_GZIP_KW)) {
	    compOSClass = java.util.zip.GZIPOutputStream.class;
	}
	else {
	    logError("Unrecognized compression type: " + compressMethod);
	    throw new UnsupportedOperationException("unrecognized compression type: " + compressMethod);
	}

	if (compOSClass != null) {
	    Class[] paramTypes = { OutputStream.class };
	    // Both stream classes have a public constructor taking an OutputStream. Keeping it lets
	    // compress() build a fresh stream for every blob.
	    compOSConstructor = compOSClass.getConstructor(paramTypes);
	}

    }

    /**
     * Uses the same test as compress(). With threshold 512, a 511-byte blob reports "none" and a
     * 512-byte blob reports the configured method.
     */
    public String getMethod(byte[] blob) {
	if (blob == null)
	    return BLOB_COMPRESS_NONE_KW;
	if (compOSConstructor == null ||
	    blob.length < compressThreshold)
	    return BLOB_COMPRESS_NONE_KW;
	return compressMethod;
    }

    public byte[] compress(byte[] blob) {

	if (blob == null)
	    return null;

	byte[] compressedBlob;

	if (compOSConstructor == null ||
	    blob.length < compressThreshold) {
	    // No compression specified or BLOB too small.
	    compressedBlob = blob;
	}
	else { // perform compression

	    try {

		ByteArrayOutputStream baos =
		    new ByteArrayOutputStream();

		Object [] params = { baos };

		OutputStream compOS =
		(OutputStream) compOSConstructor.newInstance(params);

		compOS.write(blob, 0, blob.length);
		// Closing writes the final deflate block and, for gzip, the trailer. Reading the buffer
		// before this would give incomplete data.
		compOS.close(); // finishes the compressed stream
		compressedBlob = baos.toByteArray();
	    }
	    catch (Exception e) {
		logError(e);
		// A failed compression returns null and leaves all statistics unchanged.
		compressedBlob = null;
		return compressedBlob;
	    }

	    // Update compression statistics.
	    ++compressedBlobs;
	    totalInBytesC += blob.length;
	    totalOutBytesC += compressedBlob.length;
	    
	}

	// Update other statistics.
	++totalBlobs;
	totalInBytes += blob.length;
	totalOutBytes += compressedBlob.length;

	return compressedBlob;

    }

    // Reports compression statistics at the given log level.

    public void reportStats(int level) {

	// Ratio is output over input bytes, so lower means better compression. For example, 1000 bytes
	// in and 250 out formats as "25%". With no input the ratio is 0.0, which avoids dividing by
	// zero.
	Double cPercentNet = new Double(totalInBytes > 0L ? totalOutBytes * 1.0 /
					totalInBytes : 0.0);
	Double cPercent = new Double(totalInBytesC > 0L ? totalOutBytesC * 1.0 /
				     totalInBytesC : 0.0);
	NumberFormat percentFormatter = NumberFormat.getPercentInstance(); 
	String cPercentNetStr = percentFormatter.format(cPercentNet);
	String cPercentStr = percentFormatter.format(cPercent);

	log(level, "Total input blobs:             " + totalBlobs);
	log(level, "Total input bytes:             " + totalInBytes);
	log(level, "Total output bytes:            " + totalOutBytes);
	log(level, "Total net compression ratio:   " + cPercentNetStr);
	log(level, "Total input blobs compressed:  " + compressedBlobs);
	log(level, "Total input bytes compressed:  " + totalInBytesC);
	log(level, "Total compressed output bytes: " + totalOutBytesC);
	log(level, "Average compression ratio:     " + cPercentStr);

    }

}
