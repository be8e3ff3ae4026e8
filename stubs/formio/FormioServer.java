// Stand-in for a Form.io server, which needs MongoDB: it answers the calls that FormioClient makes
// (login, forms read by a name regex, form insert) with one account and forms kept in memory.
package formio;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormioServer extends Dispatcher {

	private final String email;
	private final String password;
	private final JSONArray forms;
	private final Set<String> tokens = new HashSet<String>();

	public FormioServer(String email, String password, JSONArray forms) {
		this.email = email;
		this.password = password;
		this.forms = forms;
	}

	// Arguments: port, account e-mail, password and, optionally, a JSON file with an array of forms.
	public static void main(String[] argv) throws Exception {
		String forms = argv.length > 3 ? new String(Files.readAllBytes(Paths.get(argv[3])), "UTF-8") : "[]";
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new FormioServer(argv[1], argv[2], new JSONArray(forms)));
		server.start(Integer.parseInt(argv[0]));
	}

	@Override
	public synchronized MockResponse dispatch(RecordedRequest request) {
		String path = request.getRequestUrl().encodedPath();
		String body = request.getBody().readUtf8();
		if (request.getMethod().equals("POST") && path.equals("/user/login")) {
			JSONObject data = new JSONObject(body).getJSONObject("data");
			if (!email.equals(data.optString("email")) || !password.equals(data.optString("password")))
				return new MockResponse().setResponseCode(401).setBody("Invalid password");
			// The token is a random UUID kept in this dispatcher's memory, not a signed JWT as
			// Form.io issues, so it carries no user data.
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return json(200, new JSONObject().put("email", email)).setHeader("x-jwt-token", token);
		}
		if (!path.equals("/form"))
			return new MockResponse().setResponseCode(404).setBody("Not Found");
		if (!tokens.contains(request.getHeader("x-jwt-token")))
			return new MockResponse().setResponseCode(401).setBody("Unauthorized");
		if (request.getMethod().equals("GET")) {
			// name__regex=/PATTERN/FLAGS
			String regex = request.getRequestUrl().queryParameter("name__regex");
			int end = regex.lastIndexOf('/');
			Pattern pattern = Pattern.compile(regex.substring(1, end),
					regex.substring(end).contains("i") ? Pattern.CASE_INSENSITIVE : 0);
			JSONArray found = new JSONArray();
			for (int i = 0; i < forms.length(); i++)
				if (pattern.matcher(forms.getJSONObject(i).optString("name")).find())
					found.put(forms.getJSONObject(i));
			return json(200, found);
		}
		// Any request to /form that is not a GET is handled as an insert, whatever its method;
		// Form.io creates forms with POST.
		JSONObject form = new JSONObject(body);
		for (int i = 0; i < forms.length(); i++)
			if (forms.getJSONObject(i).optString("path").equals(form.optString("path")))
				return new MockResponse().setResponseCode(400).setBody("Path must be unique");
		form.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
		form.put("created", java.time.Instant.now().toString());
		forms.put(form);
		return json(201, form);
	}

	private static MockResponse json(int code, Object value) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
				.setBody(value.toString());
	}
}
