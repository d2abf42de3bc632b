/*
 * Checks AudioCacheService end to end under Robolectric against a local JDK HttpServer that serves
 * the same six bytes under an audio type and an HTML type. Tests drive the service either with
 * intents through AudioCacheExample.step, or with direct calls followed by runStartedServices.
 * They then assert on broadcast actions and extras, stored status and files on disk. Each test
 * builds a fresh server and service, so cache state is not shared between tests.
 */
package com.lanvirel.batringtones.sounds;

import static com.lanvirel.batringtones.sounds.AudioCacheExample.step;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvirel.batringtones.sounds.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The same body for both paths. A downloaded file must match it byte for byte.
	 */
	private static final byte[] SOUND = { 'B', 'A', 'T', 1, 2, 3 };
	private HttpServer server;
	private String sound;
	private String page;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/bat.mp3", "audio/mpeg");
		// An HTML type with a charset parameter. The download test expects this URL to end in
		// ERROR.
		serve("/page", "text/html; charset=utf-8");
		server.start();
		sound = "http://127.0.0.1:" + server.getAddress().getPort() + "/bat.mp3";
		page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
		service = Robolectric.setupService(AudioCacheService.class);
	}

	private void serve(String path, String type) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Declares the exact body length so the client reads exactly SOUND and the exchange
			// ends cleanly.
			exchange.sendResponseHeaders(200, SOUND.length);
			exchange.getResponseBody().write(SOUND);
			exchange.close();
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * A step usually broadcasts several intents, and the final one is its outcome.
	 */
	private static Intent last(List<Intent> broadcasts) {
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundServiceKeepsItemsAndTellsStatusChanges() {
		// onBind is expected to return a ServiceBinder holding this same service instance.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertSame(service, bound);
		List<String> heard = new ArrayList<String>();
		bound.setListener((url, status) -> heard.add(url + " " + status));
		bound.setStatus("http://bats/a.mp3", Status.READY);
		// A repeated identical status must not notify again, so heard ends with one entry.
		bound.setStatus("http://bats/a.mp3", Status.READY);
		bound.setFilePath("http://bats/a.mp3", "/sounds/a");
		bound.setAvailable("http://bats/a.mp3", true);

		assertEquals(List.of("http://bats/a.mp3 READY"), heard);
		// Nothing earlier in this test broadcasts, so index 0 is expected to be the change from
		// the first setStatus.
		Intent change = shadowOf(service.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.STATUS_CHANGE", change.getAction());
		assertEquals("READY", change.getStringExtra("com.lanvirel.batringtones.sounds.extra.STATUS"));
		assertEquals("http://bats/a.mp3", change.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILE"));
		assertEquals(Status.READY, bound.getStatus("http://bats/a.mp3"));
		assertEquals("/sounds/a", bound.getItem("http://bats/a.mp3").localPath);
		assertEquals("/sounds/a", bound.getLocalPath("http://bats/a.mp3"));
		assertEquals("http://bats/a.mp3", bound.getUrl("/sounds/a"));
		assertTrue(bound.isCached("http://bats/a.mp3"));

		// Unknown URLs read as defaults without error or new entries.
		assertEquals(Status.NONE, bound.getStatus("http://bats/b.mp3"));
		assertFalse(bound.isCached("http://bats/b.mp3"));
		assertEquals("", bound.getUrl("/sounds/b"));
		// Hashed names sit directly under the cache folder and differ for different URLs.
		assertTrue(bound.generatePath("http://bats/a.mp3").startsWith(bound.getCachePath() + "/"));
		assertNotEquals(bound.generatePath("http://bats/a.mp3"), bound.generatePath("http://bats/b.mp3"));
	}

	@Test
	public void downloadFetchesSoundThenAnswersAlreadyInCache() throws Exception {
		// One DOWNLOAD step runs the whole chain. Its last broadcast is the outcome and carries
		// TO_PATH, the file that was written.
		Intent downloaded = last(step(service, "DOWNLOAD " + sound));
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
		File file = new File(downloaded.getStringExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH"));
		assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
		assertEquals(Status.DOWNLOADED, service.getStatus(sound));
		assertTrue(service.isCached(sound));

		// A second request for the now cached URL expects a different answer than the first.
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ALREADY_IN_CACHE", last(step(service, "DOWNLOAD " + sound)).getAction());
	}

	@Test
	public void downloadReplacesFileThereOnlyWhenAskedTo() throws Exception {
		// Pre-creates the hashed target with a single zero byte, so it can be told apart from
		// SOUND.
		File file = new File(service.generatePath(sound));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 0 });
		// With the first flag false, the existing byte survives and the URL still counts as
		// cached.
		service.download(sound, false, false);
		AudioCacheExample.runStartedServices(service);
		assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(sound));

		// With the first flag true, the file is replaced by the served bytes.
		service.download(sound, true, false);
		AudioCacheExample.runStartedServices(service);
		assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadFailsOnUnacceptableTypeOrWithoutNetwork() throws Exception {
		// The HTML reply ends in ERROR, and no file is left at the page's local path.
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ERROR", last(step(service, "DOWNLOAD " + page)).getAction());
		assertEquals(Status.ERROR, service.getStatus(page));
		assertFalse(new File(service.getLocalPath(page)).exists());

		// getActiveNetworkInfo then returns null, the case Connectivity.isAvailable reports as
		// offline.
		shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(service.download(sound, false, false));
		assertNull(shadowOf(service.getApplication()).getNextStartedService());
	}

	@Test
	public void deleteRemovesDownloadedFileEvenWithoutNetwork() throws Exception {
		step(service, "DOWNLOAD " + sound);
		String path = service.getLocalPath(sound);
		// The network is removed only after the download, so only the deletion runs offline.
		shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Intent deleted = last(step(service, "DELETE " + sound));
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.DELETED", deleted.getAction());
		// The DELETED reply names the removed file under TO_PATH.
		assertEquals(path, deleted.getStringExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(sound));
	}

	@Test
	public void deleteOfWhatCannotBeDeletedReportsError() throws Exception {
		// File.delete cannot remove a non-empty folder, which forces the delete error path.
		File folder = new File(service.getCachePath(), "folder");
		new File(folder, "inside").mkdirs();
		// State is set directly, so no download happens in this test.
		service.setFilePath(sound, folder.getPath());
		service.setAvailable(sound, true);
		Intent error = last(step(service, "DELETE " + sound));
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ERROR", error.getAction());
		// The message is the string resource with the folder path filled in.
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra("com.lanvirel.batringtones.sounds.extra.ERROR_MESSAGE"));
		// After a failed delete, the URL stays cached.
		assertTrue(service.isCached(sound));
	}

	@Test
	public void savedCacheLoadsIntoNewService() throws Exception {
		step(service, "DOWNLOAD " + sound);
		// Without an argument, SAVE_CACHE uses a default file name, and the reply reports it.
		Intent saved = last(step(service, "SAVE_CACHE"));
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.SAVED", saved.getAction());
		assertEquals("com.lanvirel.batringtones.sounds_cache.dat", saved.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME"));

		// A second instance must get its DOWNLOADED status and path from the loaded file.
		AudioCacheService fresh = Robolectric.setupService(AudioCacheService.class);
		// LOAD_CACHE without a name is expected to read the same default file that SAVE_CACHE
		// wrote.
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.LOADED", last(step(fresh, "LOAD_CACHE")).getAction());
		assertEquals(Status.DOWNLOADED, fresh.getStatus(sound));
		assertEquals(service.getLocalPath(sound), fresh.getLocalPath(sound));
		assertTrue(fresh.isCached(sound));
	}

	@Test
	public void loadOfUnsavedFileReportsError() throws Exception {
		// Reading a name that was never written fails inside the loader, and that failure is
		// reported as ERROR.
		assertEquals("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ERROR", last(step(service, "LOAD_CACHE never_saved.dat")).getAction());
	}

	@Test
	public void examplePrintsBroadcastsOfEachStep() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The first step carries no URL, and the later steps download, save, delete and reload the
		// same sound.
		AudioCacheExample.run(service, "DOWNLOAD ,DOWNLOAD " + sound + ",SAVE_CACHE,DELETE " + sound + ",LOAD_CACHE", new PrintStream(printed, true));
		List<String> actions = new ArrayList<String>();
		// Only the action word before the first space is compared. The extras are ignored.
		for (String line : printed.toString().split("\n"))
			actions.add(line.split(" ")[0]);
		// Each name is an action's last segment, in the order the steps broadcast them.
		assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED", "STATUS_CHANGE", "DELETED", "LOADED"), actions);
	}
}
