/*
 * Reads a length-prefixed body and returns its bytes, optionally inflating zlib data and
 * optionally writing the result to a file instead of returning it. The body starts with a
 * four-byte little-endian uncompressed length, then a four-byte compressed length when the data is
 * compressed, then the payload. A progress bar, if given, is scaled to the payload bytes as sent.
 * A 404 gives null, any other status except 200 throws, and sizes that disagree with the prefix
 * throw IOException with an ERROR-tagged message.
 */
package com.wellarel.commons.http;

import com.wellarel.commons.util.MutableBoolean;
import com.wellarel.commons.util.ProgressBarInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.swing.JProgressBar;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class SmartStreamResponseHandler extends HttpResponseHandler<byte[]> {
    
    public SmartStreamResponseHandler(boolean isCompressed) {
        this(null, null, isCompressed);
    }

    public SmartStreamResponseHandler(JProgressBar pbar, MutableBoolean cancelled, boolean isCompressed) {
        this(pbar, cancelled, isCompressed, null, null);
    }

    public SmartStreamResponseHandler(JProgressBar pbar, MutableBoolean cancelled, boolean compressed, File file, 
            String downloadingMessage) {
        this.pbar = pbar;
        this.cancelled = cancelled;
        this.isCompressed = compressed;
        this.file = file;
        this.downloadingMessage = downloadingMessage;
    }

    @Override
    public byte[] handleResponse(HttpResponse httpResponse)
            throws ClientProtocolException, IOException {
        InputStream in = httpResponse.getEntity().getContent();
        int status = httpResponse.getStatusLine().getStatusCode();
        switch (status) {
            case HttpStatus.SC_NOT_FOUND: {
                return null;
            }
            case HttpStatus.SC_OK: {
                // First get the length (little-endian, 4 bytes).
                int uncompressedDataLength = 0;
                int compressedDataLength = 0;
                // Example: the bytes 0x10 0x27 0x00 0x00 give 0x2710, which is 10000. A read past
                // the end returns -1, which the mask turns into 0xFF, so a stream that ends at the
                // last length byte makes the value negative and it is rejected below.
                for (int i = 0; i < 4; ++i) {
                    uncompressedDataLength |= ((in.read() & 0xFF) << (8*i));
                }
                if (isCompressed) {
                    for (int i = 0; i < 4; ++i) {
                        compressedDataLength |= ((in.read() & 0xFF) << (8 * i));
                    }
                }
                // A length with its top bit set is negative as an int and is rejected. When the
                // data is not compressed, compressedDataLength stays 0 and passes this check.
                if (uncompressedDataLength < 0 || compressedDataLength < 0) {
                    IOUtils.closeQuietly(in);
                    throw new IOException(formatErrorMsg("Incorrect data size."));
                }
                int rawLength = isCompressed ? compressedDataLength : uncompressedDataLength;

                if (pbar != null) {
                    if (downloadingMessage != null) {
                        pbar.setString(downloadingMessage);
                    }
                    pbar.setMinimum(0);
                    pbar.setValue(0);
                    pbar.setMaximum(rawLength);
                }
                InputStream is = null;
                try {
                    if (pbar != null) {
                        is = new ProgressBarInputStream(in, 10240, pbar, cancelled);
                    } else {
                        is = in;
                    }
                    
                    int resultLength;
                    byte[] uncompressed;
                    // This branch reads to the end of the stream rather than to rawLength and does
                    // not check the compressed size. A corrupt compressed body here surfaces as a
                    // ZipException from InflaterInputStream, not through the DataFormatException
                    // catch.
                    if (file != null) {
                        // Write the file.
                        OutputStream ostream = new FileOutputStream(file);
                        try {
                            if (isCompressed) {
                                is = new InflaterInputStream(is);
                            }
                            // IOUtils.copy returns -1 for more than Integer.MAX_VALUE bytes, and
                            // that value then fails the size check.
                            resultLength = IOUtils.copy(is, ostream);
                            uncompressed = new byte[0];   // Just to have something to return
                        } finally {
                            IOUtils.closeQuietly(ostream);
                        }
                    } else {
                        int count = 0;
                        ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        // The loop reads at most rawLength bytes, so any bytes after the payload
                        // stay unread. It also ends early at end of stream, which leaves count
                        // short.
                        while (count < rawLength
                                && (n = is.read(buffer, 0, Math.min(buffer.length, rawLength - count))) > 0) {
                            rawStream.write(buffer, 0, n);
                            count += n;
                        }
                        byte[] raw = rawStream.toByteArray();
                        if (isCompressed) {
                            if (count != compressedDataLength) {
                                throw new IOException(formatErrorMsg("Incorrect compressed size."));
                            }
                            // Decompress the bytes
                            Inflater decompresser = new Inflater();
                            decompresser.setInput(raw, 0, compressedDataLength);
                            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                            resultLength = 0;
                            try {
                                // Output is capped at uncompressedDataLength, so a stream that
                                // would inflate larger stops there and passes the size check. A
                                // zero count means the Inflater needs more input or a dictionary;
                                // it ends the loop and leaves resultLength short.
                                while (resultLength < uncompressedDataLength && !decompresser.finished()) {
                                    int inflatedCount = decompresser.inflate(buffer, 0,
                                            Math.min(buffer.length, uncompressedDataLength - resultLength));
                                    if (inflatedCount <= 0) {
                                        break;
                                    }
                                    inflated.write(buffer, 0, inflatedCount);
                                    resultLength += inflatedCount;
                                }
                            } finally {
                                // end releases the Inflater's native memory even when inflate
                                // throws.
                                decompresser.end();
                            }
                            uncompressed = inflated.toByteArray();
                        } else {
                            uncompressed = raw;
                            resultLength = count;
                        }
                    }
                    if (resultLength != uncompressedDataLength) {
                        throw new IOException(formatErrorMsg("Incorrect data size."));
                    }
                    return uncompressed;
                } catch (DataFormatException e) {
                    throw new ClientProtocolException(formatErrorMsg("Decompression failed"), e);
                } finally {
                    // Both the wrapper and the raw stream are closed, and closing the same stream
                    // twice is harmless with closeQuietly.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(in);
                }
            }
            // Unlike the other handlers, every status other than 200 and 404 throws here,
            // including other 2xx codes and 3xx codes.
            default: {
                throw createException(httpResponse);
            }
        }
    }
    
    private JProgressBar pbar;
    private MutableBoolean cancelled;
    private boolean isCompressed;
    private File file;
    private String downloadingMessage;
}
