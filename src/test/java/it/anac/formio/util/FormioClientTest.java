/*
 * Runs FormioClient.main end to end against two MockWebServer instances served by FormioServer: a
 * source holding the forms in stubs/forms.json, and an empty target. Output is captured from
 * System.out, and the target is read back with FormioClient.login and getForm. Both dispatchers
 * are rebuilt before every test, so a form inserted by one test is gone in the next.
 */
package it.anac.formio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import formio.FormioServer;

public class FormioClientTest {

	private static final String USER = "admin@mail.example";
	private static final String PWD = "secret123";

	@ClassRule
	public static final MockWebServer from = new MockWebServer();
	@ClassRule
	public static final MockWebServer to = new MockWebServer();
	private static String fromURI;
	private static String toURI;
	private JSONObject source;

	@BeforeClass
	public static void answers() {
		fromURI = "http://localhost:" + from.getPort();
		toURI = "http://localhost:" + to.getPort();
		// TextIO keeps the terminal that it makes first, so the answers to the prompts are given once.
		System.setIn(new ByteArrayInputStream((fromURI + "\n\n" + PWD + "\n\n" + toURI + "\n\n" + PWD + "\n\n").getBytes()));
	}

	@Before
	public void load() throws Exception {
		JSONArray forms = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/forms.json")), "UTF-8"));
		source = forms.getJSONObject(0);
		from.setDispatcher(new FormioServer(USER, PWD, forms));
		to.setDispatcher(new FormioServer(USER, PWD, new JSONArray()));
	}

	/**
	 * System.out is swapped for a buffer so the messages main prints can be compared. The finally
	 * block restores it even when main throws. Trimming drops the final newline, so equals and
	 * endsWith match the last message.
	 */
	private static String run(String... argv) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FormioClient.main(argv);
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	private String copy(String fromPwd, String fromForm, String fromHost, String toPwd) {
		// Arguments are source user, password, form name and host, then target user, password, new
		// name and host; the copy is always named segnalazione-bk.
		return run(USER, fromPwd, fromForm, fromHost, USER, toPwd, "segnalazione-bk", toURI);
	}

	private JSONArray copied() throws Exception {
		return new JSONArray(FormioClient.getForm(".*", FormioClient.login(USER, PWD, toURI), toURI));
	}

	private void assertCopied(String printed) throws Exception {
		assertTrue(printed, printed.endsWith("Import effettuato correttamente"));
		JSONArray forms = copied();
		assertEquals(1, forms.length());
		JSONObject form = forms.getJSONObject(0);
		for (String key : new String[] { "title", "name", "path" })
			assertEquals("segnalazione-bk", form.get(key));
		// Only the form's definition stays as it was at the source.
		for (String key : source.keySet())
			assertEquals(key, key.equals("display") || key.equals("components"),
					new JSONObject().put(key, source.get(key)).similar(new JSONObject().putOpt(key, form.opt(key))));
	}

	@Test
	public void copiesWithEightArguments() throws Exception {
		assertCopied(copy(PWD, "segnalazione", fromURI, PWD));
		// Copying again into the same target fails, because the target already holds a form with
		// path segnalazione-bk and refuses a second one.
		assertEquals("Errore nell'import", copy(PWD, "segnalazione", fromURI, PWD));
	}

	@Test
	public void copiesWithPrompts() throws Exception {
		assertCopied(run());
	}

	@Test
	public void reportsErrors() throws Exception {
		assertEquals("Login della fonte errato!", copy("sbagliata", "segnalazione", fromURI, PWD));
		assertEquals("Login della destinazione errato!", copy(PWD, "segnalazione", fromURI, "sbagliata"));
		// Nothing listens on port 1, so the source login cannot connect.
		assertEquals("ERRORE nel login di origine", copy(PWD, "segnalazione", "http://localhost:1", PWD));
		assertEquals("Errore nell'import", copy(PWD, "segnal", fromURI, PWD));
		// None of the failed copies above may have left a form in the target.
		assertEquals(0, copied().length());
	}
}
