// A stand-in for the ToodleDo v2 web API (the online server can't be had), written for this project
// from the calls the app makes: account lookup/token/get, folders get/add/edit/delete and tasks
// get/add/edit/delete/deleted, kept in memory and served over HTTP on 127.0.0.1.
package com.toodledo.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welmerel.biztasks.toodledo.ToodleDoAccount;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Users with their folders and tasks. The registered app is the one of ToodleDoAccount: requests
 * are signed with md5(email or userid + app token), and the session key of a token is
 * md5(md5(password) + app token + token). Times are Unix seconds, as the API gives them.
 */
public class ToodleDoServer implements HttpHandler {

	private static final String[] TASK_FIELDS = {"title", "folder", "star", "priority", "duedate", "completed", "note"};

	private final HttpServer mServer;
	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, User> mKeys = new HashMap<>();
	private int mNextId = 1;

	/** Starts a server on a free port and points the app's "toodledo_api_url" setting at it. */
	public static ToodleDoServer start(Context context) throws IOException {
		ToodleDoServer server = new ToodleDoServer();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("toodledo_api_url", "http://127.0.0.1:" + server.mServer.getAddress().getPort()).commit();
		return server;
	}

	private ToodleDoServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/2/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized User addUser(String email, String password) {
		User user = new User(md5(email).substring(0, 16), email, password);
		mUsers.put(user.id, user);
		return user;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		JsonElement answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring("/2/".length()), p);
		} catch (RuntimeException e) {
			answer = error(0, "Unknown Error");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JsonElement answer(String call, Map<String, String> p) {
		boolean app = ToodleDoAccount.TOODLEDO_APP_ID.equals(p.get("appid"));
		if (call.equals("account/lookup.php")) {
			if (!app || !md5(p.get("email") + ToodleDoAccount.TOODLEDO_APP_TOKEN).equals(p.get("sig")))
				return error(31, "Invalid signature");
			for (User user : mUsers.values()) {
				if (user.email.equalsIgnoreCase(p.get("email")) && user.password.equals(p.get("pass")))
					return object("userid", user.id);
			}
			return error(32, "Invalid email or password");
		}
		if (call.equals("account/token.php")) {
			User user = mUsers.get(p.get("userid"));
			if (user == null || !app || !md5(user.id + ToodleDoAccount.TOODLEDO_APP_TOKEN).equals(p.get("sig")))
				return error(102, "Invalid userid or signature");
			String token = md5(UUID.randomUUID().toString()).substring(0, 13);
			mKeys.put(md5(md5(user.password) + ToodleDoAccount.TOODLEDO_APP_TOKEN + token), user);
			return object("token", token);
		}
		User user = p.get("key") == null ? null : mKeys.get(p.get("key"));
		if (user == null)
			return p.get("key") == null ? error(1, "No key") : error(2, "Invalid key");
		JsonArray out = new JsonArray();
		switch (call) {
		// This account answer gives only the user id, the email as alias and three last-edit
		// stamps, while the ToodleDo API's account/get.php also returns further account settings
		// and stamps for its other kinds of items.
		case "account/get.php":
			JsonObject account = object("userid", user.id);
			account.addProperty("alias", user.email);
			account.addProperty("lastedit_folder", user.lastEditFolder);
			account.addProperty("lastedit_task", user.lastEditTask);
			account.addProperty("lastdelete_task", user.lastDeleteTask);
			return account;
		case "folders/get.php":
			user.folders.values().forEach(out::add);
			return out;
		case "folders/add.php":
			if (p.get("name") == null || p.get("name").isEmpty())
				return error(201, "Your folder must have a name.");
			if (user.folders.values().stream().anyMatch(f -> f.get("name").getAsString().equalsIgnoreCase(p.get("name"))))
				return error(202, "A folder with that name already exists.");
			out.add(user.addFolder(p.get("name")));
			return out;
		case "folders/edit.php": {
			JsonObject folder = user.editFolder(p.get("id"), p.get("name"));
			if (folder == null)
				return error(205, "Invalid folder.");
			out.add(folder);
			return out;
		}
		case "folders/delete.php":
			return user.deleteFolder(p.get("id")) ? object("deleted", p.get("id")) : error(205, "Invalid folder.");
		case "tasks/get.php": {
			// Only modafter and fields are read, so the API's other task filters and paging
			// parameters (comp, start, num, modbefore, id) are ignored and every task changed
			// after modafter is returned at once; the first element carries just num, without the
			// API's total count.
			long after = p.get("modafter") == null ? 0 : Long.parseLong(p.get("modafter"));
			JsonObject summary = new JsonObject();
			out.add(summary);
			for (JsonObject task : user.tasks.values()) {
				if (task.get("modified").getAsLong() > after)
					out.add(fields(task, p.get("fields")));
			}
			summary.addProperty("num", out.size() - 1);
			return out;
		}
		case "tasks/add.php":
		case "tasks/edit.php":
			for (JsonElement element : JsonParser.parseString(p.get("tasks")).getAsJsonArray()) {
				JsonObject in = element.getAsJsonObject();
				JsonObject task;
				if (call.equals("tasks/add.php")) {
					task = in.has("title") && !in.get("title").isJsonNull() && !in.get("title").getAsString().isEmpty()
							? user.addTask(in) : error(601, "Your task must have a title.");
				} else {
					task = !in.has("id") ? error(604, "Empty id")
							: user.tasks.containsKey(in.get("id").getAsString()) ? user.editTask(in)
							: error(605, "Invalid task");
				}
				out.add(task.has("errorCode") ? task : fields(task, p.get("fields")));
			}
			return out;
		case "tasks/delete.php":
			for (JsonElement id : JsonParser.parseString(p.get("tasks")).getAsJsonArray()) {
				if (user.deleteTask(id.getAsString()))
					out.add(id.getAsString());
				else
					out.add(error(605, "Invalid task"));
			}
			return out;
		case "tasks/deleted.php": {
			long after = p.get("after") == null ? 0 : Long.parseLong(p.get("after"));
			JsonObject summary = new JsonObject();
			out.add(summary);
			for (Map.Entry<String, Long> deleted : user.deleted.entrySet()) {
				if (deleted.getValue() > after) {
					JsonObject item = object("id", deleted.getKey());
					item.addProperty("stamp", deleted.getValue());
					out.add(item);
				}
			}
			summary.addProperty("num", out.size() - 1);
			return out;
		}
		default:
			return error(0, "Unknown Error");
		}
	}

	/** A task as the API gives it out: id, title, modified, completed and the asked-for fields. */
	private static JsonObject fields(JsonObject task, String fields) {
		JsonObject out = new JsonObject();
		for (String name : ("id,title,modified,completed," + (fields == null ? "" : fields)).split(",")) {
			if (task.has(name))
				out.add(name, task.get(name));
		}
		return out;
	}

	/** One ToodleDo account with its folders and tasks, by id. */
	public class User {
		public final String id;
		final String email;
		final String password;
		public final Map<String, JsonObject> folders = new LinkedHashMap<>();
		public final Map<String, JsonObject> tasks = new LinkedHashMap<>();
		final Map<String, Long> deleted = new LinkedHashMap<>();
		long lastEditFolder;
		long lastEditTask;
		long lastDeleteTask;

		User(String id, String email, String password) {
			this.id = id;
			this.email = email;
			this.password = password;
		}

		public JsonObject addFolder(String name) {
			synchronized (ToodleDoServer.this) {
				JsonObject folder = object("id", String.valueOf(mNextId++));
				folder.addProperty("name", name);
				folders.put(folder.get("id").getAsString(), folder);
				lastEditFolder = now();
				return folder;
			}
		}

		/** Renames the folder when a name is given; null for a folder the user doesn't have. */
		public JsonObject editFolder(String id, String name) {
			synchronized (ToodleDoServer.this) {
				JsonObject folder = folders.get(id);
				if (folder == null)
					return null;
				if (name != null && !name.isEmpty())
					folder.addProperty("name", name);
				lastEditFolder = now();
				return folder;
			}
		}

		/** The folder's tasks stay, in no folder. */
		public boolean deleteFolder(String id) {
			synchronized (ToodleDoServer.this) {
				if (folders.remove(id) == null)
					return false;
				lastEditFolder = now();
				for (JsonObject task : tasks.values()) {
					if (task.get("folder").getAsString().equals(id))
						set(task, object("folder", "0"));
				}
				return true;
			}
		}

		/** Adds a task from the fields given; the others take their empty values. */
		public JsonObject addTask(JsonObject in) {
			synchronized (ToodleDoServer.this) {
				JsonObject task = object("id", String.valueOf(mNextId++));
				for (String field : TASK_FIELDS)
					task.addProperty(field, field.equals("title") || field.equals("note") ? "" : "0");
				tasks.put(task.get("id").getAsString(), task);
				return set(task, in);
			}
		}

		/** Sets the fields given on the task with in's id. */
		public JsonObject editTask(JsonObject in) {
			synchronized (ToodleDoServer.this) {
				return set(tasks.get(in.get("id").getAsString()), in);
			}
		}

		public boolean deleteTask(String id) {
			synchronized (ToodleDoServer.this) {
				if (tasks.remove(id) == null)
					return false;
				lastDeleteTask = now();
				deleted.put(id, lastDeleteTask);
				return true;
			}
		}

		/** The folder id is kept as it is sent, known or not. */
		private JsonObject set(JsonObject task, JsonObject in) {
			for (String field : TASK_FIELDS) {
				if (in.has(field) && !in.get(field).isJsonNull())
					task.addProperty(field, in.get(field).getAsString());
			}
			lastEditTask = now();
			task.addProperty("modified", lastEditTask);
			return task;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static JsonObject object(String name, String value) {
		JsonObject object = new JsonObject();
		object.addProperty(name, value);
		return object;
	}

	private static JsonObject error(int code, String description) {
		JsonObject error = new JsonObject();
		error.addProperty("errorCode", code);
		error.addProperty("errorDesc", description);
		return error;
	}

	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
