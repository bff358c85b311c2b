/*
 * Static helpers that sync tasks and folders with a remote task service over HTTP and JSON. Each
 * method builds a URL from the scheme and authority of ToodleDoAccount.sApi plus an endpoint path,
 * sends the API key as the "key" query parameter, runs the request on a new DefaultHttpClient, and
 * parses any reply with Gson. Remote records become Google Tasks model objects (Task, TaskList),
 * and tasks are wrapped in BizTask. Times are seconds on the wire and milliseconds locally, so
 * they are multiplied or divided by 1000 at each crossing. Apart from sApi, the methods share no
 * state.
 */
package com.welmerel.biztasks.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.toodledo.ToodleDoAccount;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ToodleDoSyncUtils {
	
	/**
	 * A null id returns before any request is made. The id goes in a one-element JSON array, e.g.
	 * "123" becomes ["123"]. The reply is not read, so only transport errors reach the caller, as
	 * IOException.
	 */
	public static void deleteTaskRemote(String apiKey, String taskId) throws IOException{
		if(taskId == null)
			return;
		JsonArray jArray = new JsonArray();
		jArray.add(new JsonPrimitive(taskId));
		
    	HttpClient httpclient = new DefaultHttpClient();
		// The task array travels in the query string, so the POST has no body.
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/tasks/delete.php")
		.appendQueryParameter("tasks", jArray.toString())
		.appendQueryParameter("key", apiKey)
		.build();	
	    HttpPost httppost = new HttpPost(uri.toString());
	    httpclient.execute(httppost);
	}
	
	/**
	 * Returns an empty list, not null, when the reply has no entity or is not a JSON array.
	 * lastSyncTime must be non-null because it is unboxed in the comparison below.
	 */
	public static ArrayList<BizTask> getTasks(Context context, String apiKey, Long lastSyncTime, String accountName) throws ParseException, IOException{
		ArrayList<BizTask> taskList = new ArrayList<BizTask>();
		
    	HttpClient httpclient = new DefaultHttpClient();
		Uri.Builder builder = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/tasks/get.php")
		.appendQueryParameter("key", apiKey)
		.appendQueryParameter("fields", "folder,star,priority,duedate,note");
		
		// A value of zero or less leaves out "modafter", which fetches every task. A positive
		// value asks only for tasks modified after that time.
		if(lastSyncTime > 0)
			builder.appendQueryParameter("modafter", String.valueOf(lastSyncTime));
		
		Uri uri = builder.build();
		// the query contains the API key, so only the path is logged
		Log.i("", uri.getPath());
	    HttpGet httpget = new HttpGet(uri.toString());
		
		HttpResponse response = null;
		response = httpclient.execute(httpget);
		
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		JsonArray jArray = parser.parse(responseString).getAsJsonArray();
	    		// the first array element holds summary info, not a task
	    		for(int i = 1; i < jArray.size(); i++){
	   				// Each record must carry priority, id, title, modified, completed, note,
	   				// duedate and folder. Gson returns null for a missing member, so the getAs
	   				// call would then throw NullPointerException and abort the whole fetch.
	   				JsonObject json = jArray.get(i).getAsJsonObject();
		   			Task googleTask = new Task();
		   			BizTask bizTask = new BizTask();
		   			bizTask.setPriority(json.get("priority").getAsInt());
		   			googleTask.setId(json.get("id").getAsString());
		   			googleTask.setTitle(json.get("title").getAsString());
		   			// Seconds become milliseconds, e.g. 1500 becomes 1500000.
		   			googleTask.setUpdated(new DateTime(json.get("modified").getAsLong() * 1000));
		   			// A completed value of 0 means open, and any other value is the completion
		   			// time in seconds.
		   			googleTask.setStatus(
		   					json.get("completed").getAsLong() == 0 ? "needsAction" : "completed");
		   			googleTask.setNotes(json.get("note").getAsString());
		   			// A duedate of 0 leaves the new Task without a due date.
		   			if (json.get("duedate").getAsLong() > 0) {
						googleTask.setDue(new DateTime(json.get("duedate").getAsLong() * 1000));
					}
		   			if (json.get("completed").getAsLong() > 0) {
		   				googleTask.setCompleted(new DateTime(json.get("completed").getAsLong() * 1000));
					} else {
						googleTask.setCompleted(null);
					}
		   			
		   			// Folder "0" means the task has no folder. It maps to a per-account id,
		   			// "toodleDo_noFolder" followed by accountName, so each account can have its
		   			// own local list for such tasks.
		   			String folderId = json.get("folder").getAsString();
					if (folderId.equals("0")) {
						folderId = "toodleDo_noFolder" + accountName;
					}
					
					// One provider query runs per task. A match copies the local list id and
					// colour. With no match, the task gets an empty list id and colour 0.
					Cursor cursor = ProviderQueryWrapper.getTasklistCursor_byGoogleId(context, folderId);
					if (cursor.moveToFirst()) { // Does folder exists?
						bizTask.setTaskListId(
								cursor.getString(cursor.getColumnIndex("tl_id")));
						bizTask.setListColor(
								cursor.getInt(cursor.getColumnIndex("list_color")));
					} else { // folder does not exist
						bizTask.setTaskListId("");
						bizTask.setListColor(0);
					}
					// The cursor is closed inside the loop so a long task array does not leave
					// cursors open.
					cursor.close();
		   			// The position is the array index as a string, so the first task is "1"
		   			// because index 0 was skipped.
		   			googleTask.setPosition(String.valueOf(i));
		   			
		   			// This must follow the cursor lookup because it passes the list id set just
		   			// above.
		   			bizTask.setGoogleTask(googleTask, bizTask.getTaskListId(), accountName);
		   			taskList.add(bizTask);
	    		}
	    	}
	    }
	    return taskList;
	}
	
	/**
	 * Returns the ids of tasks deleted after lastSyncTime. It returns an empty list when there is
	 * no entity or the reply is not an array.
	 */
	public static ArrayList<String> getDeletedTasks(String apiKey, Long lastSyncTime) throws ParseException, IOException{
		HttpClient httpclient = new DefaultHttpClient();
		ArrayList<String> list = new ArrayList<String>();
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/tasks/deleted.php")
		.appendQueryParameter("key", apiKey)
		.appendQueryParameter("after", String.valueOf(lastSyncTime))
		.build();
	    HttpGet httpget = new HttpGet(uri.toString());
	    HttpResponse response = null;
	    response = httpclient.execute(httpget);
	    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		JsonArray jArray = parser.parse(responseString).getAsJsonArray();
	    		// Index 0 is skipped, as in getTasks, and each later element must have an "id".
	    		for(int i = 1; i < jArray.size(); i++){
	    			list.add(jArray.get(i).getAsJsonObject().get("id").getAsString());
	    		}
	    	}
	    }	    
	    return list;
	}
	
	/**
	 * Local due and completed times are divided by 1000 to get seconds, e.g. 90500 ms becomes 90,
	 * and the remainder is dropped; the Long.MAX_VALUE "none" markers are sent as 0. Only the first
	 * element of the response is read. Returns null when there is no entity or the response is not
	 * an array.
	 */
	public static BizTask addTaskRemote(String apiKey, BizTask bizTask, String toodleDoId) throws IOException{
    	// The task is sent as a one-element array, the same shape that delete and edit use.
    	JsonArray jArray = new JsonArray();
    	JsonObject json = new JsonObject();
    	json.addProperty("title", bizTask.getTitle());
    	json.addProperty("folder", toodleDoId);
    	json.addProperty("priority", bizTask.getPriority());
    	json.addProperty("duedate", bizTask.getDue() == Long.MAX_VALUE ? 0 : bizTask.getDue()/1000);
    	json.addProperty("completed", bizTask.getCompleted() == Long.MAX_VALUE ? 0 : bizTask.getCompleted()/1000);
    	json.addProperty("note", bizTask.getNotes());
    	// The due and completed values above are already in seconds here.
    	jArray.add(json);
    		    	
    	HttpClient httpclient = new DefaultHttpClient();
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/tasks/add.php")
		.appendQueryParameter("tasks", jArray.toString())
		.appendQueryParameter("fields", "folder,star,priority,duedate,note")
		.appendQueryParameter("key", apiKey)
		.build();	
	    HttpPost httppost = new HttpPost(uri.toString());
	    HttpResponse response = httpclient.execute(httppost);
	    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		json = parser.parse(responseString).getAsJsonArray().get(0).getAsJsonObject();
	    		// A new BizTask is built from the caller's Google task. The remote id, title,
	    		// modified time and priority then come from the server's copy.
	    		BizTask newTask = new BizTask(bizTask.getGoogleTask(), null, null);
	    		newTask.setGoogleId(json.get("id").getAsString());
	    		newTask.setTitle(json.get("title").getAsString());
	    		// The modified time arrives in seconds and is stored as milliseconds, e.g. 1700
	    		// becomes 1700000.
	    		newTask.setUpdated(json.get("modified").getAsLong() * 1000);
	    		newTask.setPriority(json.get("priority").getAsInt());
	    		return newTask;
	    	}
	    }
	    return null;
	}
	
	/**
	 * Returns null, not an empty list, when there is no entity or the reply is not an array, so
	 * callers must check for null. Unlike the task methods, every element is read as a folder,
	 * including the first. Each element needs "id" and "name".
	 */
	public static ArrayList<TaskList> getFolders(String apiKey) throws IOException{
		HttpClient httpclient = new DefaultHttpClient();
	
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/folders/get.php")
		.appendQueryParameter("key", apiKey)
		.build();
	    HttpGet httpget = new HttpGet(uri.toString());
	   
	    HttpResponse response = null;
	    response = httpclient.execute(httpget);
	    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		JsonArray jArray = parser.parse(responseString).getAsJsonArray();
	    		ArrayList<TaskList> folderList = new ArrayList<TaskList>();
	    		for (JsonElement json : jArray) {
	    			TaskList taskList = new TaskList();
	    			taskList.setId(json.getAsJsonObject().get("id").getAsString());
	    			taskList.setTitle(json.getAsJsonObject().get("name").getAsString());
	    			folderList.add(taskList);
	    		}
	    		return folderList;
	    	}
	    }
	    return null;
	}
	
	/**
	 * Creates a folder through a GET. The server id is written into the given TaskList, which is
	 * then returned. If there is no entity or no array, the same object comes back unchanged, so a
	 * failed add shows only as an unchanged id.
	 */
	public static TaskList addFolderRemote(String apiKey, String title, TaskList taskList) throws ParseException, IOException{
		HttpClient httpclient = new DefaultHttpClient();
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/folders/add.php")
		.appendQueryParameter("name", title)
		.appendQueryParameter("key", apiKey)
		.build();
	    HttpGet httpget = new HttpGet(uri.toString());
	   
	    HttpResponse response = null;
	    response = httpclient.execute(httpget);
	    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		JsonObject json = parser.parse(responseString).getAsJsonArray().get(0).getAsJsonObject();
	    		taskList.setId(json.get("id").getAsString());
	    	}
	    }
	    
	    return taskList;
	}
	
	/**
	 * A null task returns null with no request.
	 */
	public static Task editTaskRemote(String apiKey, BizTask bizTask) throws IOException{
		if(bizTask == null)
			return null;
		
		JsonArray jArray = new JsonArray();
		JsonObject json = new JsonObject();
    	// The wrapped Google task must already exist and carry the remote id, because the server
    	// matches the edit by that id.
    	json.addProperty("id", bizTask.getGoogleTask().getId());
    	json.addProperty("title", bizTask.getTitle());
    	json.addProperty("priority", bizTask.getPriority());
    	// Long.MAX_VALUE marks no due date and is sent as 0. Any other value is truncated to
    	// seconds, e.g. 90500 ms becomes 90.
    	if (!(bizTask.getDue() == Long.MAX_VALUE)) {
    		json.addProperty("duedate", bizTask.getDue()/1000);
		} else {
			json.addProperty("duedate", 0);
		}
    	// Status decides the field: "needsAction" (case ignored) always sends 0, whatever
    	// completed time is stored. Any other status sends completed/1000. getStatus must be
    	// non-null.
    	json.addProperty("completed", 
    			bizTask.getStatus().equalsIgnoreCase("needsAction") ?
						0 : bizTask.getCompleted()/1000);
    	json.addProperty("note", bizTask.getNotes());

		jArray.add(json);
				
		HttpClient httpclient = new DefaultHttpClient();
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/tasks/edit.php")
		.appendQueryParameter("tasks", jArray.toString())
		.appendQueryParameter("fields", "folder,duedate")
		.appendQueryParameter("key", apiKey)
		.build();		
		HttpPost httppost = new HttpPost(uri.toString());

		HttpResponse response = null;
	    response = httpclient.execute(httppost);
		    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		json = parser.parse(responseString).getAsJsonArray().get(0).getAsJsonObject();
	    		// The caller's Task object is changed in place and returned, so the BizTask sees
	    		// the server values too.
	    		Task returnTask = bizTask.getGoogleTask();
	    		returnTask.setId(json.get("id").getAsString());
	    		returnTask.setTitle(json.get("title").getAsString());
	    		returnTask.setUpdated(new DateTime(json.get("modified").getAsLong() * 1000));
	    		// Only a positive duedate is copied, so a returned 0 leaves whatever due date the
	    		// Task already had.
	    		if (json.get("duedate").getAsLong() > 0) {
		    		returnTask.setDue(new DateTime(json.get("duedate").getAsLong() * 1000));
				}
	    		// A zero completed value clears the completion time, keeping the Task consistent
	    		// with an open status.
	    		if (json.get("completed").getAsLong() > 0) {
					returnTask.setCompleted(new DateTime(json.get("completed").getAsLong() * 1000));
				} else {
					returnTask.setCompleted(null);
				}
	    		
	    		return returnTask;
	    	}
	    }
	    return null;
	}
	
	/**
	 * Renames the remote folder whose id is the list's Google id. On success the returned id is
	 * written to the list's own TaskList, and that object is returned. It returns null when there
	 * is no entity or no array.
	 */
	public static TaskList editFolderRemote(String apiKey, String newTitle, BizTaskList selectedBizTaskList) throws IOException{
		HttpClient httpclient = new DefaultHttpClient();
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/folders/edit.php")
		.appendQueryParameter("id", selectedBizTaskList.getGoogleId())
		.appendQueryParameter("name", newTitle)
		.appendQueryParameter("key", apiKey)
		.build();
	    HttpGet httpget = new HttpGet(uri.toString());
	   
	    HttpResponse response = null;
	    response = httpclient.execute(httpget);
	    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonArray()){
	    		JsonObject json = parser.parse(responseString).getAsJsonArray().get(0).getAsJsonObject();
	    		TaskList taskList = selectedBizTaskList.getGoogleTaskList();
	    		taskList.setId(json.get("id").getAsString());
	    		return taskList;
	    	}
	    }
	    return null;
	}
	
	/**
	 * The result is [lastedit_folder, lastedit_task, lastdelete_task] as read from the server,
	 * with 0 for any missing field. If there is no entity or the reply is not a JSON object, all
	 * three entries stay null, so callers must check each one before unboxing.
	 */
	public static Long[] getAccountInfo(String apiKey) throws IOException{
		Long[] accountInfo = new Long[3];
		HttpClient httpclient = new DefaultHttpClient();
		Uri uri = new Uri.Builder()
    	.scheme(ToodleDoAccount.sApi.getScheme())
    	.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
    	.path("2/account/get.php")
    	.appendQueryParameter("key", apiKey)
    	.build();
	    HttpGet httpget = new HttpGet(uri.toString());
	   
	    HttpResponse response = null;
	    response = httpclient.execute(httpget);
	    
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	    	String responseString = EntityUtils.toString(entity);
	    	JsonParser parser = new JsonParser();
	    	if(parser.parse(responseString).isJsonObject()){
	    		JsonObject json = parser.parse(responseString).getAsJsonObject();
	    		if (json != null) {
	    			// getAsLong gives a primitive long, so the int 0 widens to long and the result
	    			// is boxed into the Long slot.
	    			accountInfo[0] = json.get("lastedit_folder") != null ?
		    				json.get("lastedit_folder").getAsLong() : 0;
		    		accountInfo[1] = json.get("lastedit_task") != null ?
		    				json.get("lastedit_task").getAsLong() : 0;
		    		accountInfo[2] = json.get("lastdelete_task") != null ?
		    				json.get("lastdelete_task").getAsLong() : 0;
				} else {
					accountInfo[0] = 0L;
					accountInfo[1] = 0L;
					accountInfo[2] = 0L;
				}
	    	}
	    }
	    return accountInfo;
	}
		
	/**
	 * Deletes the folder with the given remote id through a GET. The reply is ignored, so only
	 * transport errors are reported.
	 */
	public static void deleteFolderRemote(String apiKey, String toodleDoId) throws ParseException, IOException{
		HttpClient httpclient = new DefaultHttpClient();
		
		Uri uri = new Uri.Builder()
		.scheme(ToodleDoAccount.sApi.getScheme())
		.encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
		.path("2/folders/delete.php")
		.appendQueryParameter("id", toodleDoId)
		.appendQueryParameter("key", apiKey)
		.build();
	    HttpGet httpget = new HttpGet(uri.toString());
	   
	    httpclient.execute(httpget);
	}
}
