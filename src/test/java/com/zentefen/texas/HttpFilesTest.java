/*
 * Tests the engine's three HTTP download entry points, called by reflection as JNI would call
 * them: read into a byte array, write to a file path, and write a zip then unpack it beside the
 * file. An HttpStandIn on a loopback port answers .zip paths with an archive built in the test,
 * /card.txt with text and anything else with 404. Results arrive as recorded Engine notify calls
 * that carry the caller's two long tags back, plus files under the activity's files directory. A
 * raw socket server that stops mid-body tests the read timeout.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Engine;
import host.GameHost;
import host.HttpStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine's HTTP files: read to memory, write to a file, download and unpack a zip. */
@RunWith(RobolectricTestRunner.class)
public class HttpFilesTest {
	/**
	 * Its request log is used to count how many fetches really went out.
	 */
	private HttpStandIn files;
	private File dir;

	@Before
	public void setUp() throws Exception {
		GameActivity activity = GameHost.startFromLauncher();
		dir = activity.getFilesDir();
		byte[] zip = zip();
		// Maps the request URI's ending to a status and body pair.
		files = new HttpStandIn(0, r -> r.uri.endsWith(".zip") ? new Object[] { 200, zip }
				: r.uri.endsWith("/card.txt") ? new Object[] { 200, "ace of spades" } : new Object[] { 404, "" });
		// Cleared after the launch so calls made during startup cannot satisfy the waits.
		Engine.clear();
	}

	@After
	public void tearDown() {
		files.close();
	}

	/**
	 * Holds a directory entry, a normal file, a ".." path and a .DS_Store file. Each stores its
	 * own name as content, so an unpacked file can be checked by what it contains.
	 */
	private static byte[] zip() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			zos.putNextEntry(new ZipEntry("motion/"));
			for (String name : new String[] { "motion/a.txt", "../escaped.txt", "motion/.DS_Store" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		return baos.toByteArray();
	}

	/** Answers each request with a header for 100 bytes, sends 10 of them, then stops sending for 30 s. */
	private static ServerSocket stalling() throws Exception {
		// Port 0 takes a free port; the backlog is 8 and the server listens on loopback only.
		ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					try (Socket socket = server.accept()) {
						// A single read takes in the request. The server then promises 100 bytes,
						// sends only 10 and holds the socket open for 30 s, so the client can
						// finish only by timing out.
						socket.getInputStream().read(new byte[4096]);
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes(StandardCharsets.US_ASCII));
						Thread.sleep(30000);
					}
				}
			} catch (Exception e) {
				// Closed.
			}
		});
		// A daemon thread, so it never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void readFileReachesTheEngineAndAFailureGivesEmptyData() throws Exception {
		Native.call(GameInstance.class, "readFileFromHttpURL_", files.url() + "/card.txt", 5000, 2, 7L, 8L);
		Engine.Call call = Engine.waitFor("nativeNotifyReadFileFromHttpURL", 10000);
		assertArrayEquals("ace of spades".getBytes(StandardCharsets.UTF_8), (byte[]) call.args[0]);
		// args[2] carries the first long tag, 7.
		assertEquals(7L, call.args[2]);

		Engine.clear();
		// Nothing listens on port 1, so the connection fails; the engine still gets a call, with a
		// zero-length array.
		Native.call(GameInstance.class, "readFileFromHttpURL_", "http://127.0.0.1:1/none", 1000, 1, 7L, 8L);
		assertEquals(0, ((byte[]) Engine.waitFor("nativeNotifyReadFileFromHttpURL", 10000).args[0]).length);

		// A server that stops sending mid-answer gives up after the read timeout.
		Engine.clear();
		// Closing the socket at the end of the block also ends the accept loop.
		try (ServerSocket stalled = stalling()) {
			Native.call(GameInstance.class, "readFileFromHttpURL_", "http://127.0.0.1:" + stalled.getLocalPort() + "/card.txt", 1000, 1, 7L, 8L);
			// Getting the notify within 10 s, against a 1000 ms timeout, shows the read gave up
			// instead of waiting out the 30 s stall.
			Engine.waitFor("nativeNotifyReadFileFromHttpURL", 10000);
		}
	}

	@Test
	public void writeFileIsNotFetchedAgainOnceItExistsAndAStalledOneLeavesNoFile() throws Exception {
		File card = new File(dir, "card.txt");
		Native.call(GameInstance.class, "writeFileFromHttpURL_", files.url() + "/card.txt", card.getPath(), 5000, 2, 1L, 2L);
		// The first notify argument is 1 for a written file, followed by the two tags.
		Engine.waitFor("nativeNotifyWriteFileFromHttpURL(1, 1, 2)", 10000);
		assertEquals("ace of spades", new String(Files.readAllBytes(card.toPath()), StandardCharsets.UTF_8));

		Engine.clear();
		Native.call(GameInstance.class, "writeFileFromHttpURL_", files.url() + "/card.txt", card.getPath(), 5000, 2, 1L, 2L);
		// A second call for a path that already exists reports 0, and the request count stays at
		// 1, so nothing was fetched again.
		Engine.waitFor("nativeNotifyWriteFileFromHttpURL(0, 1, 2)", 10000);
		assertEquals(1, files.requests().size());

		Engine.clear();
		File cut = new File(dir, "cut.txt");
		try (ServerSocket stalled = stalling()) {
			Native.call(GameInstance.class, "writeFileFromHttpURL_", "http://127.0.0.1:" + stalled.getLocalPort() + "/cut.txt", cut.getPath(), 1000, 1, 1L, 2L);
			Engine.waitFor("nativeNotifyWriteFileFromHttpURL(0, 1, 2)", 10000);
		}
		// A cut-off download reports 0 and leaves no partial file behind.
		assertFalse(cut.exists());
	}

	@Test
	public void zipIsUnpackedBesideItsFileSkippingEscapesAndDsStore() throws Exception {
		File target = new File(dir, "zips/pack.zip");
		// The parent directory is created first, and the archive unpacks into that same directory.
		target.getParentFile().mkdirs();
		Native.call(GameInstance.class, "writeZipFileFromHttpURL_", files.url() + "/pack.zip", target.getPath(), 5000, 1, 3L, 4L);
		Engine.waitFor("nativeNotifyWriteFileFromHttpURL(1, 3, 4)", 10000);
		assertEquals("motion/a.txt", new String(Files.readAllBytes(new File(dir, "zips/motion/a.txt").toPath()), StandardCharsets.UTF_8));
		// The ".." entry would land directly in the files directory, so its absence shows escaping
		// paths are skipped.
		assertFalse(new File(dir, "escaped.txt").exists());
		assertFalse(new File(dir, "zips/motion/.DS_Store").exists());

		Engine.clear();
		Native.call(GameInstance.class, "writeZipFileFromHttpURL_", files.url() + "/missing", target.getPath(), 5000, 1, 3L, 4L);
		Engine.waitFor("nativeNotifyWriteFileFromHttpURL(0, 3, 4)", 10000);
		// A 404 reports 0 but leaves the file from the earlier download in place.
		assertTrue(target.exists());
	}
}
