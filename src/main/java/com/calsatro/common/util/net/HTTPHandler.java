package com.calsatro.common.util.net;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.lorbenix.common.logging.LoggingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javolution.util.FastTable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Runs HTTPRequests with Apache HttpClient on the calling thread: sends the request's headers and
 * upload, and writes the answer's body to the request's file or stream, or keeps it in the
 * HTTPResponse. Progress goes to the request's listener (0 to 100); the request's stopper and
 * time-out are checked between blocks. An answer with an error code is returned, with its body
 * kept in the response, for the caller to judge.
 */
public final class HTTPHandler {
	private static final int BLOCK_SIZE = 32 * 1024;

	/**
	 * Cookies kept for the requests that enable in-memory persistent cookie handling, for as long
	 * as the application runs.
	 */
	private static final CookieStore COOKIES = new BasicCookieStore();

	private HTTPHandler() {
	}

	public static HTTPResponse invokeHTTPRequest(HTTPRequest request) throws CommunicationException, Stoppable.DeathSignaledException {
		HttpUriRequest httpRequest = request.buildHttpRequest(null);
		RequestState state = new RequestState();
		request.setState(state);
		request.markTimeoutEnd();

		for (HTTPHeader header : request.getHeaders()) {
			httpRequest.addHeader(header.getName(), header.getValue());
		}
		if (request.hasUploadPayload()) {
			((HttpEntityEnclosingRequest) httpRequest).setEntity(new UploadEntity(request));
		}

		int timeout = (int) Math.min(Integer.MAX_VALUE, request.getTimeoutMillis());
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(
				RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		if (request.isInMemoryPersistentCookieHandlerEnabled()) {
			builder.setDefaultCookieStore(COOKIES);
		}
		else {
			builder.disableCookieManagement();
		}

		OutputStream target = null;
		boolean closeTarget = false;
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse answer = client.execute(httpRequest)) {
			FastTable<HTTPHeader> answerHeaders = new FastTable<HTTPHeader>();
			for (Header header : answer.getAllHeaders()) {
				answerHeaders.add(new HTTPHeader(header.getName(), header.getValue()));
			}
			HTTPResponse response = new HTTPResponse(answer.getStatusLine().getStatusCode(), answer.getStatusLine().getReasonPhrase(), request.getHeaders(), answerHeaders);
			state.received(response);

			HttpEntity body = answer.getEntity();
			ByteArrayOutputStream memory = null;
			if (!response.hasSuccessfulCode() || (request.getFileToWrite() == null && request.getStreamToWriteTo() == null)) {
				target = memory = new ByteArrayOutputStream();
			}
			else if (request.getFileToWrite() != null) {
				target = new FileOutputStream(request.getFileToWrite());
				closeTarget = true;
			}
			else {
				target = request.getStreamToWriteTo();
				closeTarget = request.closeOutputStreamWhenDone();
			}

			if (body != null) {
				try (InputStream in = body.getContent()) {
					copy(request, in, target, body.getContentLength());
				}
			}
			if (memory != null) {
				response.setRawDataResponse(memory.toByteArray());
			}
			state.completed();
			return response;
		}
		catch (IOException err) {
			request.checkCanceledOrTimedOut();
			throw new CommunicationException("Error invoking " + request + ": " + err.getMessage(), state.getHTTPResponse(), err);
		}
		finally {
			if (closeTarget) {
				try {
					target.close();
				}
				catch (IOException err) {
					LoggingManager.warn(HTTPHandler.class, "Error closing the response target of " + request, err);
				}
			}
			state.finished();
		}
	}

	/**
	 * Copies in to out, telling the request's listener the percentage done when the length is
	 * known, and checking the stopper and the time-out after each block.
	 */
	private static void copy(HTTPRequest request, InputStream in, OutputStream out, long length) throws IOException {
		ProgressListener listener = request.getProgressListener();
		byte[] block = new byte[BLOCK_SIZE];
		long done = 0L;
		int read;
		while ((read = in.read(block)) != -1) {
			out.write(block, 0, read);
			done += read;
			if (listener != null && length > 0L) {
				listener.updateProgress(done * 100f / length);
			}
			try {
				request.checkCanceledOrTimedOut();
			}
			catch (Exception err) {
				throw new StoppedException(err);
			}
		}
		out.flush();
	}

	/**
	 * Carries a stop or time-out out of the HTTP client's write callbacks.
	 */
	private static final class StoppedException extends IOException {
		private static final long serialVersionUID = 1L;

		private StoppedException(Exception cause) {
			super(cause.getMessage(), cause);
		}
	}

	/**
	 * The body of an upload, from whichever payload the request holds.
	 */
	private static final class UploadEntity extends AbstractHttpEntity {
		private final HTTPRequest request;
		private final byte[] data;

		private UploadEntity(HTTPRequest request) {
			this.request = request;
			setContentType(request.getContentType());
			setChunked(request.getDirectUploader() != null);
			if (request.getDataToUpload() != null) {
				data = request.getDataToUpload();
			}
			else if (request.getObjectToUpload() != null) {
				data = ObjectLibrary.convertToByteArrayUsingSerialization(request.getObjectToUpload());
			}
			else {
				data = null;
			}
		}

		public boolean isRepeatable() {
			return data != null || request.getFileToUpload() != null;
		}

		public long getContentLength() {
			if (data != null) {
				return data.length;
			}
			if (request.getFileToUpload() != null) {
				return request.getFileToUpload().length();
			}
			if (request.getStreamToUpload() != null) {
				return request.getNumBytesToUpload();
			}
			return -1L;
		}

		public InputStream getContent() throws IOException {
			throw new UnsupportedOperationException("Upload bodies are only written");
		}

		public boolean isStreaming() {
			return !isRepeatable();
		}

		public void writeTo(OutputStream out) throws IOException {
			if (request.getDirectUploader() != null) {
				request.getDirectUploader().writeTo(out);
				out.flush();
				return;
			}
			File file = request.getFileToUpload();
			InputStream in = data != null ? new java.io.ByteArrayInputStream(data) : file != null ? new FileInputStream(file) : request.getStreamToUpload();
			try {
				copy(request, in, out, getContentLength());
			}
			finally {
				if (file != null || request.closeInputStreamWhenDone()) {
					in.close();
				}
			}
		}
	}

	/**
	 * How far an HTTPRequest has got: whether its answer has come (the response with status and
	 * headers) and whether its body has been read in full. Threads may wait on the notifier for
	 * the end of the request.
	 */
	public static final class RequestState {
		private final Object notifier = new Object();
		private volatile HTTPResponse response;
		private volatile boolean requestComplete;
		private volatile boolean fullyCompleted;

		public Object getRequestCompleteSignalNotifier() {
			return notifier;
		}

		/**
		 * @return whether the request has ended, with or without an answer
		 */
		public boolean isRequestComplete() {
			return requestComplete;
		}

		public HTTPResponse getHTTPResponse() {
			return response;
		}

		/**
		 * @return whether the answer's body has been read in full
		 */
		public boolean isFullyCompleted() {
			return fullyCompleted;
		}

		private void received(HTTPResponse answer) {
			response = answer;
		}

		private void completed() {
			fullyCompleted = true;
		}

		private void finished() {
			synchronized (notifier) {
				requestComplete = true;
				notifier.notifyAll();
			}
		}
	}
}
