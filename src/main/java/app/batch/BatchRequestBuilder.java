/*
 * Collects HTTP requests for a batch call into an in-memory list, each paired with its callback
 * and its response and error classes. The constructor sets a default batch URL and Sleeper.DEFAULT
 * and builds the request factory from the transport. queue adds entries in call order, and
 * setBatchUrl replaces the endpoint; both return the builder for chaining.
 */
package app.batch;

import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sleeper;

import java.util.ArrayList;
import java.util.List;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;

public final class BatchRequestBuilder {

	private final HttpRequestFactory requestFactory;
	/**
	 * Package-private raw list that keeps entries in queue order; the same request may be queued
	 * more than once.
	 */
	List requests = new ArrayList();
	private GenericUrl batchUrl;
	private Sleeper sleeper;

	public BatchRequestBuilder(HttpTransport transport, HttpRequestInitializer initializer) {
		this.batchUrl = new GenericUrl("https://www.googleapis.com/batch");
		this.sleeper = Sleeper.DEFAULT;
		// With a null initializer the factory is built without one; otherwise every request it
		// creates goes through that initializer.
		this.requestFactory = initializer == null ? transport.createRequestFactory()
			: transport.createRequestFactory(initializer);
	}

	public BatchRequestBuilder queue(HttpRequest httpRequest, Class responseType,
		Class errorType, BatchCallback batchCallback) {
		// All four arguments are checked before anything is added, so a failed check leaves the
		// list unchanged.
		Preconditions.checkNotNull(httpRequest);
		Preconditions.checkNotNull(batchCallback);
		Preconditions.checkNotNull(responseType);
		Preconditions.checkNotNull(errorType);
		requests.add(new BatchEntry(batchCallback, responseType, errorType, httpRequest));
		return this;
	}

	/**
	 * The new URL is stored without a null check.
	 */
	public BatchRequestBuilder setBatchUrl(GenericUrl batchUrl) {
		this.batchUrl = batchUrl;
		return this;
	}

	/**
	 * Immutable record of one queued request with the classes used to parse its success and error
	 * bodies.
	 */
	static class BatchEntry {

		final BatchCallback callback;
		final Class responseClass;
		final Class errorClass;
		final HttpRequest request;

		BatchEntry(BatchCallback batchCallback, Class responseClass, Class errorClass,
			HttpRequest request) {
			this.callback = batchCallback;
			this.responseClass = responseClass;
			this.errorClass = errorClass;
			this.request = request;
		}
	}
}
