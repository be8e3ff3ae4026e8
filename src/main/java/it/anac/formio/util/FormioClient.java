/*
 * Copies a form definition from one form.io server to another from the command line. Hosts,
 * credentials and form names come from exactly eight arguments or, failing that, from interactive
 * prompts. main logs in to both servers to get JWT tokens and fetches the source form by name. It
 * then removes fields such as ids, access lists and timestamps, renames the form and posts it to
 * the destination. Each HTTP helper builds its own OkHttpClient per call.
 */
package it.anac.formio.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.beryx.textio.TextIO;
import org.beryx.textio.TextIoFactory;
import org.json.JSONObject;

public class FormioClient {

	public static void main(String[] argv) {

		// Use default IO
		TextIO textIO = TextIoFactory.getTextIO();

		String fromUser = "";
		String fromPwd = "";
		String fromForm = "";
		String fromURI = "";

		String toUser = "";
		String toPwd = "";
		String toForm = "";
		String toURI = "";

		// Any other argument count falls back to prompts; positional order is user, password,
		// form, host for the source, then the same four for the destination.
		if (argv.length != 8) {

			fromURI = textIO.newStringInputReader().withDefaultValue("http://localhost:3001").read("formio Host");
			fromUser = textIO.newStringInputReader().withDefaultValue("admin@mail.example")
					.read("formio Username");
			fromPwd = textIO.newStringInputReader().withMinLength(6).withInputMasking(true).read("formio Password");
			fromForm = textIO.newStringInputReader().withDefaultValue("segnalazione").read("formio Form src");

			toURI = textIO.newStringInputReader().withDefaultValue("http://localhost:3001")
					.read("formio destination Host");
			toUser = textIO.newStringInputReader().withDefaultValue("admin@mail.example")
					.read("formio destination Username");
			toPwd = textIO.newStringInputReader().withMinLength(6).withInputMasking(true)
					.read("formio destination Password");
			toForm = textIO.newStringInputReader().withDefaultValue("segnalazione-bk").read("formio destination Form");
		} else {
			fromUser = argv[0];
			fromPwd = argv[1];
			fromForm = argv[2];
			fromURI = argv[3];

			toUser = argv[4];
			toPwd = argv[5];
			toForm = argv[6];
			toURI = argv[7];
		}

		String jwtFrom = "";
		boolean stop = false;

		// A thrown exception leaves the token as "" rather than null, so the stop flag, not the
		// null checks below, blocks the import in that case.
		try {
			jwtFrom = login(fromUser, fromPwd, fromURI);
		} catch (Exception ex) {
			System.out.println("ERRORE nel login di origine");
			stop = true;
		}

		String jwtTo = "";
		try {
			jwtTo = login(toUser, toPwd, toURI);
		} catch (Exception ex) {
			System.out.println("ERRORE nel login di destinazione");
			stop = true;
		}
		// login returns null when the server sends no token header, which these checks report
		// separately from thrown errors.
		if (jwtFrom == null)
			System.out.println("Login della fonte errato!");
		else if (jwtTo == null)
			System.out.println("Login della destinazione errato!");
		else if (!stop)
			try {
				String val = getForm(fromForm, jwtFrom, fromURI);
				// The query returns a JSON array, so stripping the first and last characters turns
				// "[{...}]" into one object; an empty result "[]" leaves "", which makes
				// JSONObject throw and ends in the import error message.
				JSONObject obj = new JSONObject(val.substring(1, val.length() - 1));
				obj.remove("access");
				obj.remove("submissionAccess");
				obj.remove("created");
				obj.remove("modified");
				obj.remove("machineName");
				obj.remove("_id");
				obj.remove("type");
				obj.remove("tags");
				obj.remove("owner");

				// Title, name and path all take the destination name, e.g. "segnalazione-bk" by
				// default.
				obj = obj.put("title", toForm);
				obj = obj.put("name", toForm);
				obj = obj.put("path", toForm);

				insertForm(obj.toString(), jwtTo, toURI);
			} catch (Exception e) {
				System.out.println("Errore nell'import");
			}
		textIO.dispose();
	}

	public static String login(String email, String password, String uri) throws IOException {
		OkHttpClient client = new OkHttpClient().newBuilder().build();
		MediaType mediaType = MediaType.parse("application/json");
		RequestBody body = RequestBody.create(mediaType,
				new JSONObject().put("data", new JSONObject().put("email", email).put("password", password))
						.toString());
		Request request = new Request.Builder().url(uri + "/user/login").method("POST", body)
				.addHeader("Content-Type", "application/json").build();
		Response response = client.newCall(request).execute();
		// Closing releases only the body; the already-received headers stay readable on the next
		// line.
		response.close();

		// Returns null when the response lacks the x-jwt-token header.
		return response.header("x-jwt-token");
	}

	public static String getForm(String form, String jwt, String uri) throws IOException {
		OkHttpClient client = new OkHttpClient().newBuilder().build();

		// Case-insensitive match of the whole name. The name goes into the regex unescaped.
		Request request = new Request.Builder().url(uri + "/form?name__regex=/^" + form + "$/i").method("GET", null)
				.addHeader("x-jwt-token", jwt).build();
		Response response = client.newCall(request).execute();
		// The status code is not checked here; whatever body comes back goes to the caller's
		// parser.
		return response.body().string();

	}

	public static void insertForm(String form, String jwt, String uri) throws IOException {
		OkHttpClient client = new OkHttpClient().newBuilder().build();
		MediaType mediaType = MediaType.parse("application/json");
		RequestBody body = RequestBody.create(mediaType, form);
		Request request = new Request.Builder().url(uri + "/form").method("POST", body)
				.addHeader("Content-Type", "application/json").addHeader("x-jwt-token", jwt)
				.build();
		Response response = client.newCall(request).execute();
		// The body is read before the status check so that the server's error text becomes the
		// exception message.
		String s = response.body().string();
		if (!response.isSuccessful())
			throw new IOException(s);
		// Any other non-blank response body counts as success.
		if ((s != null) && (!s.trim().equals("")))
			System.out.println("Import effettuato correttamente");

	}

}
