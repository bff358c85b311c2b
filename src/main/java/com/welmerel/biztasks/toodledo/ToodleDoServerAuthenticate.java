/*
 * Runs the ToodleDo account flow as HTTP POST requests whose parameters are carried in the query
 * string. getUserID turns an email and password into a user id. getUserKey exchanges that id for a
 * session token and derives the session key from it. isValidKey probes a key by requesting account
 * data. Every address takes its scheme and authority from ToodleDoAccount.sApi and adds a fixed
 * path. Each signature is the MD5 hex of a value followed by the app token. Failures end
 * differently: getUserID returns null on any exception, getUserKey returns "" only on IOException,
 * and isValidKey returns false on IO or JSON syntax errors.
 */
package com.welmerel.biztasks.toodledo;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ToodleDoServerAuthenticate
{
	/**
	 * Gson fills errorCode and errorDesc from an error reply body; fields absent from the JSON
	 * keep 0 and null.
	 */
	private class AuthenticationError implements Serializable {

        int errorCode;
        String errorDesc;

    }
	public String getUserID(String email, String password) throws Exception {
        String userid = null;

        // The lookup request is signed with the MD5 of the email followed by the app token.
        String sig = MD5(email+ToodleDoAccount.TOODLEDO_APP_TOKEN);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ToodleDoAccount.sApi.getScheme())
            .encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
            .path("2/account/lookup.php")
            .appendQueryParameter("email", email)
            .appendQueryParameter("pass", password)
            .appendQueryParameter("appid", ToodleDoAccount.TOODLEDO_APP_ID)
            .appendQueryParameter("sig", sig);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(builder.build().toString());
        try {
        	SchemeRegistry registry = httpclient.getConnectionManager().getSchemeRegistry();
        	// Registers https on port 443 with the default SSL socket factory on this request's
        	// own client.
        	registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        	
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            String result = EntityUtils.toString(entity);

            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();

            // A reply without "userid" is read as an error object, and the thrown exception is
            // caught just below.
            if (jsonObject.has("userid")){
            	userid = jsonObject.get("userid").getAsString();
            } else {
            	 Gson gson = new Gson();
            	 AuthenticationError error = gson.fromJson(result, AuthenticationError.class);
                 throw new Exception("Error getting userid["+error.errorCode+"] - "+error.errorDesc);
            }

        } catch (Exception e) {
            // Any failure here, including the error reply thrown above, is printed and turns into
            // a null result.
            e.printStackTrace();
            userid = null;
        }

        return userid;
	}
	
	/**
	 * Signs with the MD5 of the user id plus the app token; the password is not sent in this
	 * request and is used only locally to derive the key.
	 */
	public String getUserKey(String email, String password, String userid, int vers, String device, int os) throws Exception {
        String key = "";
        String sig = MD5(userid+ToodleDoAccount.TOODLEDO_APP_TOKEN);
        
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ToodleDoAccount.sApi.getScheme())
            .encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
            .path("2/account/token.php")
            .appendQueryParameter("userid", userid)
            .appendQueryParameter("sig", sig)
            .appendQueryParameter("vers", String.valueOf(vers))
            .appendQueryParameter("device", device)
            .appendQueryParameter("os", String.valueOf(os))
            .appendQueryParameter("appid", ToodleDoAccount.TOODLEDO_APP_ID);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(builder.build().toString());
        try {
             HttpResponse response = httpclient.execute(httppost);
             HttpEntity entity = response.getEntity();

             String result = EntityUtils.toString(entity);

             JsonParser jsonParser = new JsonParser();
             JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
             if (jsonObject.has("token")){
            	String token = jsonObject.get("token").getAsString();
            	
            	// session key = md5(md5(password) + app token + session token)
            	key = MD5(MD5(password)+ToodleDoAccount.TOODLEDO_APP_TOKEN+token);
             } else {
            	 Gson gson = new Gson();
            	 AuthenticationError error = gson.fromJson(result, AuthenticationError.class);
                 // This exception is not an IOException, so it escapes the catch below and leaves
                 // the method, as do JSON parse exceptions.
                 throw new Exception("Error getting key["+error.errorCode+"] - "+error.errorDesc);
             }

         } catch (IOException e) {
        	 // Only network or read failures end up as an empty key.
        	 e.printStackTrace();
             key = "";
         }

        return key;
	}
	
	/**
	 * The key counts as valid only when the reply object contains "lastedit_folder"; any other
	 * JSON object gives false.
	 */
	public static boolean isValidKey(String key){
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ToodleDoAccount.sApi.getScheme())
            .encodedAuthority(ToodleDoAccount.sApi.getEncodedAuthority())
            .path("2/account/get.php")
            .appendQueryParameter("key", key);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(builder.build().toString());
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            String result = EntityUtils.toString(entity);

            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();

            if (jsonObject.has("lastedit_folder"))
            	return true;

        } catch (IOException e) {
            // treated as an invalid key
        } catch (JsonSyntaxException e) {
            // treated as an invalid key
        }
        
        return false;
	}
    /**
     * Returns the MD5 digest as a lowercase hex string of exactly 32 characters.
     */
    private String MD5(String stuff)
    {
        MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			messageDigest = null;
		}

        // getBytes uses the platform default charset, so non-ASCII input hashes according to that
        // charset.
        byte[] bytes = stuff.getBytes();
        messageDigest.update(bytes, 0, bytes.length);
        // Signum 1 makes the digest a positive number, but toString(16) drops leading zeros. A
        // digest whose first byte is 0x00 gives at most 30 digits, and the loop pads it back to
        // 32.
        String hash = new BigInteger(1,messageDigest.digest()).toString(16);
        while(hash.length()<32) {
        	hash = "0"+hash;
        }
        return hash;
    }
}
