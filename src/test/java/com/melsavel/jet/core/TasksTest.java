/*
 * Runs AsyncFileTask, AsyncHttpTask and AsyncHttpFileTask against an HTTP server that setUp starts
 * on a free loopback port for each test. The server logs each request's method, raw query, content
 * type, two app headers and body, then answers "METHOD done\nsecond line", so tests can see both
 * what a task sent and how it reshapes the reply. run executes a task, waits for its background
 * result, then idles the main looper so the result-side work and listeners run.
 */
package com.melsavel.jet.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	/**
	 * AsyncHttpTask's data is expected to end every line of the reply with this separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private HttpServer server;
	private String base;
	/** What the local server saw of each request: method, raw query, headers and body. */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void setUp() throws IOException {
		Robolectric.buildActivity(JetNativeActivity.class).setup();
		// Port 0 lets the system choose a free port; base records the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The server handles requests on its own thread while the test thread reads the list,
			// so both sides must lock it.
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
						+ exchange.getRequestHeaders().getFirst("Content-Type") + " "
						+ exchange.getRequestHeaders().getFirst("X-Parse-Application-Id") + " "
						+ exchange.getRequestHeaders().getFirst("X-Parse-REST-API-Key") + " " + new String(body));
			}
			// The reply has two lines joined by \n with no newline after the last.
			byte[] answer = (exchange.getRequestMethod() + " done\nsecond line").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs a task as the engine does and lets its result reach the UI thread. */
	private static <T extends AsyncTask<Integer, ?, ?>> T run(T task) throws Exception {
		// get blocks until the background work is done; the completion step is posted to the main
		// looper, so idling is needed before checking results.
		task.execute();
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	private static final class Listener implements IFileCopyListener {
		final List<Boolean> results = new ArrayList<Boolean>();
		boolean onUiThread;

		public void onCopyComplete(boolean success) {
			// Records whether the callback ran on the main thread.
			onUiThread = Looper.myLooper() == Looper.getMainLooper();
			results.add(success);
		}
	}

	@Test
	public void fileIsCopiedAndTheListenerToldOnTheUiThread() throws Exception {
		File source = File.createTempFile("source", ".bin");
		byte[] data = new byte[5000];
		// 5000 bytes of the repeating pattern 0..255, so any skipped or reordered block would show
		// in the compare.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Files.write(source.toPath(), data);
		File target = new File(source.getParent(), "target.bin");

		AsyncFileTask task = new AsyncFileTask(source.getPath(), target.getPath());
		Listener listener = new Listener();
		task.setCopyListener(listener);
		run(task);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		assertEquals(List.of(true), listener.results);
		assertTrue(listener.onUiThread);

		// A missing source file must give exactly one false callback.
		AsyncFileTask missing = new AsyncFileTask(source.getPath() + ".missing", target.getPath());
		Listener missingListener = new Listener();
		missing.setCopyListener(missingListener);
		run(missing);
		assertEquals(List.of(false), missingListener.results);
	}

	private String request(int type, String url, String params) throws Exception {
		AsyncHttpTask task = new AsyncHttpTask(type, url, params);
		run(task);
		// Each request must be marked complete before its data is read, even when it failed.
		assertTrue(task.isComplete());
		return task.getData();
	}

	@Test
	public void eachMethodReachesTheServerWithJsonAndParseHeaders() throws Exception {
		// Every method must send JSON as its content type plus both app header values.
		String headers = " application/json YOUR_PARSE_APPLICATION_ID YOUR_PARSE_REST_API_KEY ";
		// The two reply lines come back each followed by NL, so the reply's missing final newline
		// gains one.
		assertEquals("GET done" + NL + "second line" + NL,
				request(AsyncHttpTask.eGet, base + "/classes/Score?where={\"a\":[1]}", null));
		assertEquals("POST done" + NL + "second line" + NL,
				request(AsyncHttpTask.ePost, base + "/classes/Score", "{\"score\":5}"));
		assertEquals("PUT done" + NL + "second line" + NL,
				request(AsyncHttpTask.ePut, base + "/classes/Score/1", "{\"score\":6}"));
		assertEquals("DELETE done" + NL + "second line" + NL,
				request(AsyncHttpTask.eDelete, base + "/classes/Score/1", null));
		// In the GET query, braces, quotes and brackets are percent-encoded while ':' is kept;
		// POST and PUT carry their JSON body, while GET and DELETE send none.
		assertEquals(List.of("GET where=%7B%22a%22:%5B1%5D%7D" + headers, "POST null" + headers + "{\"score\":5}",
				"PUT null" + headers + "{\"score\":6}", "DELETE null" + headers), requests);
	}

	@Test
	public void unknownTypeOrFailedRequestGivesEmptyData() throws Exception {
		// Type 9 matches none of the four request constants, so no request is made and the data is
		// empty.
		assertEquals("", request(9, base + "/classes/Score", null));
		assertTrue(requests.isEmpty());
		// With the server stopped the connection fails, which must also give empty data.
		server.stop(0);
		assertEquals("", request(AsyncHttpTask.eGet, base + "/classes/Score", null));
	}

	@Test
	public void fileDownloadIsSavedUnderExternalStorage() throws Exception {
		// The /mnt/sdcard prefix is mapped to external storage, so the file lands in game/data
		// there; it holds the raw reply without added separators, and the data reads "Complete".
		AsyncHttpFileTask task = run(new AsyncHttpFileTask(AsyncHttpTask.eGet, base + "/level", "/mnt/sdcard/game/data", "level.txt"));
		assertEquals("Complete", task.getData());
		File saved = new File(Environment.getExternalStorageDirectory(), "game/data/level.txt");
		assertEquals("GET done\nsecond line", new String(Files.readAllBytes(saved.toPath())));

		// POST and PUT file tasks send nothing and give empty data, so only the earlier GET was
		// logged.
		assertEquals("", run(new AsyncHttpFileTask(AsyncHttpTask.ePost, base + "/level", "/mnt/sdcard/game", "post.txt")).getData());
		assertEquals("", run(new AsyncHttpFileTask(AsyncHttpTask.ePut, base + "/level", "/mnt/sdcard/game", "put.txt")).getData());
		assertEquals(1, requests.size());

		server.stop(0);
		// A failed download gives empty data and leaves no file behind.
		AsyncHttpFileTask failed = run(new AsyncHttpFileTask(AsyncHttpTask.eGet, base + "/level", "/mnt/sdcard/game", "failed.txt"));
		assertEquals("", failed.getData());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "game/failed.txt").exists());
	}
}
