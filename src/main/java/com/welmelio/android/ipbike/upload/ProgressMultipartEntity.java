/*
 * Counts the bytes of a multipart body as it is written. writeTo hands the superclass a
 * FilterOutputStream around the real stream. Both write overloads forward to it first, then add to
 * a running total and report that total, not the step, to the listener.
 */
package com.welmelio.android.ipbike.upload;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that tells its listener how many bytes have been written so far.
 */
public class ProgressMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// Each writeTo call gets a fresh counter, so a body written twice reports from zero
			// again.
			private long mTransferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mTransferred += len;
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mTransferred++;
				mListener.transferred(mTransferred);
			}
		});
	}
}
