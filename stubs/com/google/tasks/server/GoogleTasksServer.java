// A stand-in for the Google Tasks REST API v1, written for this project: an in-memory server on
// 127.0.0.1 that serves the task list, task and batch calls the app's Google Tasks client makes.
// It takes the tokens the sign-in stand-in hands out ("local-" and the account name) and answers
// 401 to any other; each account starts with an empty default list.
package com.google.tasks.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves a Google Tasks style REST API on the loopback address from memory only, so all lists and
 * tasks are lost when the JVM ends. handle reads each request, unzipping a gzip body, and either
 * splits a multipart batch into its parts or takes the method from the override header before
 * passing each call to serve. serve is synchronized over the shared map of accounts. A list's
 * tasks sit in one flat list where each parent is followed by its subtasks; place keeps that
 * order, and positioned gives a task its index among its siblings as its position. An account is
 * made on first use, with a default list titled My Tasks.
 */
public final class GoogleTasksServer implements HttpHandler {

	private static final String SERVICE_PATH = "/tasks/v1/";
	private static final String BATCH_PATH = "/batch/tasks/v1";

	private final Map<String, Account> mAccounts = new HashMap<>();

	private static class Account {
		final List<JsonObject> lists = new ArrayList<>();
		/** Tasks of each list, each parent followed by its subtasks */
		final Map<String, List<JsonObject>> tasks = new HashMap<>();
		String defaultListId;
	}

	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Starts a server on a free port and returns its root URL, e.g. "http://127.0.0.1:4711/" */
	public static String start() throws IOException, InterruptedException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new GoogleTasksServer());
		// Started from a daemon thread, the server's thread is a daemon too and lets the JVM end.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		String contentType = "application/json; charset=UTF-8";
		String[] answer;
		if (exchange.getRequestURI().getPath().equals(BATCH_PATH)) {
			String boundary = "batch_" + UUID.randomUUID();
			answer = new String[]{"200", batch(exchange.getRequestHeaders().getFirst("Content-Type"), body, boundary)};
			contentType = "multipart/mixed; boundary=" + boundary;
		} else {
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			answer = call(method != null ? method : exchange.getRequestMethod(), exchange.getRequestURI(),
					exchange.getRequestHeaders().getFirst("Authorization"), body);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers each part of a multipart/mixed batch, in order, in a multipart/mixed answer */
	private String batch(String contentType, String body, String boundary) {
		String requestBoundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		StringBuilder out = new StringBuilder();
		for (String part : body.split(Pattern.quote(requestBoundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start < 0) {
				continue;
			}
			String contentId = part.substring(0, start).replaceAll("(?is).*content-id: *([^\r\n]*).*", "$1");
			String[] request = part.substring(start + 4).split("\r\n\r\n", 2);
			String[] lines = request[0].split("\r\n");
			String[] requestLine = lines[0].split(" ");
			String method = requestLine[0];
			String authorization = null;
			for (String line : lines) {
				String[] header = line.split(": *", 2);
				if (header[0].equalsIgnoreCase("Authorization")) {
					authorization = header[1];
				} else if (header[0].equalsIgnoreCase("X-HTTP-Method-Override")) {
					method = header[1];
				}
			}
			String[] answer = call(method, URI.create(requestLine[1]), authorization,
					request.length > 1 ? request[1].trim() : "");
			out.append("--").append(boundary).append("\r\nContent-Type: application/http\r\nContent-ID: response-")
					.append(contentId).append("\r\n\r\nHTTP/1.1 ").append(answer[0]).append(answer[0].startsWith("2") ? " OK" : " Error")
					.append("\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: ")
					.append(answer[1].getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(answer[1]).append("\r\n");
		}
		return out.append("--").append(boundary).append("--\r\n").toString();
	}

	/** Serves one call: its status code and JSON answer ("" for none) */
	private String[] call(String method, URI uri, String authorization, String body) {
		try {
			String answer = serve(method, uri, authorization, body);
			return answer == null ? new String[]{"204", ""} : new String[]{"200", answer};
		} catch (Failure f) {
			return new String[]{String.valueOf(f.code), String.format("{\"error\":{\"code\":%d,\"message\":\"%s\","
					+ "\"errors\":[{\"domain\":\"global\",\"reason\":\"%s\",\"message\":\"%2$s\"}]}}",
					f.code, f.getMessage(), f.code == 401 ? "authError" : "notFound")};
		}
	}

	/** Serves one call; gives the JSON answer, or null for an empty one */
	private synchronized String serve(String method, URI uri, String authorization, String body) throws Failure {
		Account account = account(authorization);
		if (!uri.getPath().startsWith(SERVICE_PATH)) {
			throw new Failure(404, "Not Found");
		}
		String[] path = uri.getPath().substring(SERVICE_PATH.length()).split("/");
		Map<String, String> query = query(uri);
		JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		String now = Instant.now().toString();

		if (path[0].equals("users") && path.length == 3) { // users/@me/lists
			if (method.equals("POST")) {
				return newList(account, json.get("title")).toString();
			}
			return page("tasks#taskLists", account.lists, query).toString();
		}
		JsonObject list = find(account.lists, path[0].equals("users") ? path[3] : path[1], account);
		String listId = list.get("id").getAsString();
		if (path[0].equals("users")) { // users/@me/lists/{tasklist}
			if (method.equals("DELETE")) {
				account.lists.remove(list);
				account.tasks.remove(listId);
				return null;
			} else if (method.equals("PUT") || method.equals("PATCH")) {
				list.add("title", json.get("title"));
				list.addProperty("updated", now);
			}
			return list.toString();
		}

		List<JsonObject> tasks = account.tasks.get(listId);
		if (path.length == 3) { // lists/{tasklist}/tasks
			if (method.equals("POST")) {
				JsonObject task = new JsonObject();
				task.addProperty("kind", "tasks#task");
				task.addProperty("id", UUID.randomUUID().toString());
				change(task, json, now);
				place(tasks, task, query, account);
				list.addProperty("updated", now);
				return positioned(tasks, task);
			}
			long updatedMin = query.containsKey("updatedMin")
					? OffsetDateTime.parse(query.get("updatedMin")).toInstant().toEpochMilli() : Long.MIN_VALUE;
			List<JsonObject> shown = new ArrayList<>();
			for (JsonObject task : tasks) {
				if ((!flag(task, "deleted") || "true".equals(query.get("showDeleted")))
						&& (!flag(task, "hidden") || "true".equals(query.get("showHidden")))
						&& Instant.parse(task.get("updated").getAsString()).toEpochMilli() >= updatedMin) {
					positioned(tasks, task);
					shown.add(task);
				}
			}
			return page("tasks#tasks", shown, query).toString();
		}

		JsonObject task = find(tasks, path[3], account);
		if (path.length == 5 && path[4].equals("move")) { // lists/{tasklist}/tasks/{task}/move
			place(tasks, task, query, account);
		} else if (method.equals("DELETE")) {
			task.addProperty("deleted", true);
		} else if (method.equals("PUT") || method.equals("PATCH")) {
			change(task, json, now);
		} else {
			return positioned(tasks, task);
		}
		task.addProperty("updated", now);
		list.addProperty("updated", now);
		return method.equals("DELETE") ? null : positioned(tasks, task);
	}

	/**
	 * Unlike the real service, which checks an OAuth token, this accepts any bearer token that
	 * starts with "local-" and takes the rest of it as the account's key; any other token, or
	 * none, gets 401.
	 */
	private Account account(String authorization) throws Failure {
		String prefix = "Bearer local-";
		if (authorization == null || !authorization.startsWith(prefix)) {
			throw new Failure(401, "Invalid Credentials");
		}
		Account account = mAccounts.get(authorization.substring(prefix.length()));
		if (account == null) {
			account = new Account();
			mAccounts.put(authorization.substring(prefix.length()), account);
			account.defaultListId = newList(account, new JsonPrimitive("My Tasks")).get("id").getAsString();
		}
		return account;
	}

	private static JsonObject newList(Account account, JsonElement title) {
		JsonObject list = new JsonObject();
		list.addProperty("kind", "tasks#taskList");
		list.addProperty("id", UUID.randomUUID().toString());
		list.add("title", title);
		list.addProperty("updated", Instant.now().toString());
		account.lists.add(list);
		account.tasks.put(list.get("id").getAsString(), new ArrayList<>());
		return list;
	}

	private static JsonObject find(List<JsonObject> items, String id, Account account) throws Failure {
		if (id.equals("@default")) {
			id = account.defaultListId;
		}
		for (JsonObject item : items) {
			if (item.get("id").getAsString().equals(id)) {
				return item;
			}
		}
		throw new Failure(404, "Not Found");
	}

	/** Takes the writable fields of a request body; a JSON null clears a field */
	private static void change(JsonObject task, JsonObject json, String now) {
		for (Map.Entry<String, JsonElement> field : json.entrySet()) {
			if (field.getKey().matches("kind|id|etag|selfLink|updated|parent|position|links")) {
				continue;
			}
			if (field.getValue().isJsonNull()) {
				task.remove(field.getKey());
			} else {
				task.add(field.getKey(), field.getValue());
			}
		}
		if (!task.has("status") || task.get("status").getAsString().equals("needsAction")) {
			task.addProperty("status", "needsAction");
			task.remove("completed");
		} else if (!task.has("completed")) {
			task.addProperty("completed", now);
		}
		task.addProperty("updated", now);
	}

	/**
	 * Puts a task (with its subtasks) under the "parent" of the query, after its sibling "previous",
	 * or first among its siblings without one.
	 */
	private static void place(List<JsonObject> tasks, JsonObject task, Map<String, String> query, Account account)
			throws Failure {
		List<JsonObject> moved = new ArrayList<>();
		int from = tasks.indexOf(task);
		if (from >= 0) {
			do {
				moved.add(tasks.remove(from));
			} while (from < tasks.size() && isBelow(tasks, tasks.get(from), task));
		} else {
			moved.add(task);
		}
		String parent = query.get("parent");
		int at = 0;
		if (query.containsKey("previous")) {
			JsonObject previous = find(tasks, query.get("previous"), account);
			at = tasks.indexOf(previous) + 1;
			while (at < tasks.size() && isBelow(tasks, tasks.get(at), previous)) {
				at++;
			}
		} else if (parent != null) {
			at = tasks.indexOf(find(tasks, parent, account)) + 1;
		}
		task.remove("parent");
		if (parent != null) {
			task.addProperty("parent", parent);
		}
		tasks.addAll(at, moved);
	}

	private static boolean isBelow(List<JsonObject> tasks, JsonObject task, JsonObject ancestor) {
		while (task.has("parent")) {
			String parent = task.get("parent").getAsString();
			if (parent.equals(ancestor.get("id").getAsString())) {
				return true;
			}
			task = tasks.stream().filter(t -> t.get("id").getAsString().equals(parent)).findFirst().orElse(null);
			if (task == null) {
				return false;
			}
		}
		return false;
	}

	/** Sets the task's position, its place among its siblings, and gives it as JSON */
	private static String positioned(List<JsonObject> tasks, JsonObject task) {
		String parent = task.has("parent") ? task.get("parent").getAsString() : "";
		int index = 0;
		for (JsonObject sibling : tasks) {
			if (sibling == task) {
				break;
			}
			if (parent.equals(sibling.has("parent") ? sibling.get("parent").getAsString() : "")) {
				index++;
			}
		}
		task.addProperty("position", String.format("%020d", index));
		return task.toString();
	}

	private static boolean flag(JsonObject task, String name) {
		return task.has(name) && task.get(name).getAsBoolean();
	}

	/** One page (maxResults, default 20, from pageToken) of items, with the next page's token */
	private static JsonObject page(String kind, List<JsonObject> items, Map<String, String> query) {
		int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 20;
		JsonObject page = new JsonObject();
		page.addProperty("kind", kind);
		JsonArray array = new JsonArray();
		for (int i = from; i < Math.min(from + max, items.size()); i++) {
			array.add(items.get(i));
		}
		if (array.size() > 0) {
			page.add("items", array);
		}
		if (from + max < items.size()) {
			page.addProperty("nextPageToken", String.valueOf(from + max));
		}
		return page;
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
