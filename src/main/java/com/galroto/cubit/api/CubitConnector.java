package com.galroto.cubit.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * The exposed class used to call the Cubit REST API.
 *
 */
public class CubitConnector {

	//Inputs
	String apiUrl;
	String user;
	String key;
	private static final String CUBIT_API_VERSION="1";
	private static final String CUBIT_API_PATH="cubit_api";

	/**
	 * The ResponseCodeAndBody class is a class to represent a HTTP response code and the 
	 * HTTP response body 
	 *
	 */
	public class ResponseCodeAndBody implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private int status;
		private String body;
		
		public ResponseCodeAndBody(int status, String body) {
			this.status = status;
			this.body = body;
		}
		
		public int getStatus() {
			return status;
		}
		
		public String getBody() {
			return body;
		}
		
		public String toString() {
			return "[ code : " + status + " body: " + body + "]";			
		}
	}

	/**
	 * Set debug on/off
	 */
	private static boolean DEBUG = false;

	// ----------------------------------------------------------------
	// Client object, used for all communication.
	// ----------------------------------------------------------------
	private HttpClient client;

	
	/**
	 * Creates a cubit api connector 
	 * 
	 * @param hostUrl the url for your cubit instance.
	 * @param user  Cubit user to authenticate with.
	 * @param key   Cubit API key.
	 */
	public CubitConnector(String hostUrl, String user, String key) {
		this(null, hostUrl, user, key, CUBIT_API_VERSION);
	}

	/**
	 * Creates a cubit api connector 
	 * 
	 * @param proxySettings
	 * @param hostUrl the url for your cubit instance.
	 * @param user cubit user to authenticate with.
	 * @param key Cubit API key.
	 */
	public CubitConnector(Proxy proxySettings, String hostUrl, String user, String key) {
		this(proxySettings, hostUrl, user, key, CUBIT_API_VERSION);
	}
	
	
	/**
	 * Creates a cubit api connector 
	 * 
	 * @param hostUrl url for your cubit instance.
	 * @param apiVersion the version of the api you're connecting to 
	 * @param user cubit user to authenticate with.
	 * @param key Cubit API key.
	 */
	public CubitConnector(String hostUrl, String user, String key, String apiVersion) {
		this(null, hostUrl, user, key, apiVersion);
	}
	
	public CubitConnector(Proxy proxySettings, String hostUrl, String user, String key, String apiVersion) {
		if (hostUrl == null || hostUrl.length() == 0) {
			throw new IllegalArgumentException("host url must be specified");
		}
		if (user == null || user.length() == 0) {
			throw new IllegalArgumentException("user must be specified");
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("key must be specified");
		}
		if (apiVersion == null || apiVersion.length() == 0) {
			throw new IllegalArgumentException("apiVersion must be specified");
		}
		StringBuffer urlBuf = new StringBuffer(hostUrl);
		if (!hostUrl.endsWith("/")) {
			urlBuf.append('/');
		}
		
		urlBuf.append(CUBIT_API_PATH).append("/").append(apiVersion);
		apiUrl = urlBuf.toString();
		
		this.user = user;
		this.key = key;
		client = new HttpClient();
		if (proxySettings != null) {
			proxySettings.setProxy(client);
		}
	}

	
	/**
	 * Call the cubit API with the name specified.  The
	 * isSigned parameter tells the connector whether this is an insecure 
	 * API that requires a key (isSigned false), or a secure 
	 * API that requires an authentication token plus a key (isSigned true).
	 * 
	 * @param apiName
	 * @param isSigned whether the call is signed
	 * @return the result of the API call as a string.
	 * @throws IOException
	 */
	public String callCubitApi(String apiName, Map<String,String> args, File file, boolean isSigned) 
			throws IOException {
		if (isSigned) {
			return callSignedRest(apiName, args, file).getBody();
		} else {
			return callRest(apiName, args, file).getBody();
		}		
	}


	/**
	 * Call the cubit API with the name specified.  The
	 * isSigned parameter tells the connector whether this is an insecure 
	 * API that requires a key (isSigned false), or a secure 
	 * API that requires an authentication token plus a key (isSigned true).
	 * 
	 * @param apiName
	 * @param args
	 * @param isSigned whether the call is signed
	 * @return the http response status and response body
	 * @throws IOException
	 */
	public ResponseCodeAndBody callCubit(String apiName, Map<String,String> args, File file, boolean isSigned) 
			throws IOException {
		if (isSigned) {
			return callSignedRest(apiName, args, file);
		} else {
			return callRest(apiName, args, file);
		}		
	}
	
	
	/**
	 * Call the Cubit API with the name specified.  The
	 * isSigned parameter tells the connector whether this is an insecure 
	 * API that requires a key (isSigned false), or a secure 
	 * API that requires an authentication token plus a key (isSigned true).
	 * @param apiName
	 * @param args
	 * @param isSigned whether the call is signed
	 * @return the result of the API call as a string.
	 * @throws IOException
	 */
	public String callCubitApi(String apiName, Map<String,String> args, boolean isSigned) 
			throws IOException {
		if (isSigned) {
			return callSignedRest(apiName, args, null).getBody();
		} else {
			return callRest(apiName, args, null).getBody();
		}
	}
	
	/**
	 * Setting a custom {@link HttpClientParams}, can be used to set timeouts.
	 * See the javadoc of {@link HttpClientParams}.
	 * 
	 * @param httpClientParams
	 */
	public void setHttpClientParams(HttpClientParams httpClientParams) {
		client.setParams(httpClientParams);
	}

	/**
	 * Internal method used to read the contents of the reader passed in
	 * into a string.
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	private String readContentsOfReaderToString(Reader reader)
            throws IOException {
        StringBuffer output = new StringBuffer();
        char[] buffer = new char[2048];
        int readChars = reader.read(buffer);
        while (readChars != -1) {
            output.append(new String(buffer, 0, readChars));
            readChars = reader.read(buffer);
        }
        return output.toString();
    }
	
	/**
	 * Send an HTTP GET request and return the response.
	 *
	 * @param url - URL to get.
	 * @return The response status and body, or null if the response char set is unsupported.
	 */
	private ResponseCodeAndBody get(String url) throws IOException {
		ResponseCodeAndBody response = null;
		GetMethod httpget = new GetMethod(url);
		try {
			int code = client.executeMethod(httpget);
			Reader unbuf_rdr = new InputStreamReader(httpget.getResponseBodyAsStream(), httpget.getResponseCharSet());
			String body = readContentsOfReaderToString(unbuf_rdr);
			unbuf_rdr.close();
			response = new ResponseCodeAndBody(code, body);
		} catch (UnsupportedEncodingException e) {
			log("Char set unsupported: " + httpget.getResponseCharSet(), true);
			return null;
		} finally {
			httpget.releaseConnection();
		}
		return response;
	}

	// ----------------------------------------------------------------
	// Post processing.
	// ----------------------------------------------------------------
	/**
	 * Send an HTTP multipart Post request and return the response.
	 *
	 * @param url - URL to post to.
	 * @return the response status and body
	 */
	private ResponseCodeAndBody post(String url, Part[] parts) throws IOException {
		ResponseCodeAndBody response = null;

		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
			int responseCode = client.executeMethod(post);
			Reader unbuf_rdr = null;
			try {
				unbuf_rdr = new InputStreamReader(post.getResponseBodyAsStream(), post.getResponseCharSet());
				response = new ResponseCodeAndBody(responseCode, readContentsOfReaderToString(unbuf_rdr));
			} finally {
				if (unbuf_rdr != null) {
					unbuf_rdr.close();
				}	
			}
		} finally {
			post.releaseConnection();
		}

		return response;
	}
	
	// ----------------------------------------------------------------
	// Rest communications methods.
	// ----------------------------------------------------------------

	/**
	 * Internal method for calling a REST API at the server.
	 *
	 * @param apiName - The api to call.
	 * @param args - args passed in the http get operation.  If null, no args will be passed.
	 * @param file the file to submit (optional)
	 * @return the response status and body of the call. 
	 */
	private ResponseCodeAndBody callRest(String apiName, Map<String,String> args, File file) throws IOException {
		StringBuffer url = new StringBuffer(apiUrl);

		if (file == null) {
			url.append('/').append(apiName);
			String argString = buildArgString(args);
			if (argString != null) {
				url.append('?').append(argString);
			}

			if (DEBUG) log("URL: " + url.toString(), false);

			// Perform a GET of the URL specified. If null is returned, error has occurred.
			return get(url.toString());
		} else {  //is file, then post it
			List<Part> partsList = buildArgParts(args); 			
			// The file part is added last, after all argument parts.
			partsList.add(new FilePart("file", file)); //add the file argument

			Part[] parts = partsList.toArray(new Part[partsList.size()]);
			return post(apiUrl + '/' + apiName, parts);
		}        
	}

	// ----------------------------------------------------------------
	private ResponseCodeAndBody callSignedRest(String apiName, Map<String,String> args, File file) throws IOException {
		//the signature is built from the arguments in key order, on a copy so the caller's map stays as given
		TreeMap<String, String> sortedArgs = args == null ? new TreeMap<String, String>() : new TreeMap<String, String>(args);
		sortedArgs.put("userid", user);
		sortedArgs.put("sig", buildSig(sortedArgs, getToken()));
		return callRest(apiName, sortedArgs, file);
	}

	// ----------------------------------------------------------------
	private void log(String msg, boolean err) {
		if (err) {
			System.err.println(msg);
		} else {
			System.out.println(msg);
		}
	}

	// ----------------------------------------------------------------
	private String getToken() throws IOException {
		HashMap<String,String> args = new HashMap<String, String>();
		args.put("userid", user);
		args.put("txt", null);
		String token = callRest("get_auth_token", args, null).getBody();

		if (token != null) {
			token = token.trim();
		}
		return token;
	}

	// ----------------------------------------------------------------
	private String buildSig(TreeMap<String,String> sortedArgs, String token) {
		StringBuffer argBuf = new StringBuffer();

		for (Map.Entry<String, String> entry : sortedArgs.entrySet()) {
			if (!"sig".equals(entry.getKey())) {
				argBuf.append(entry.getKey()).append('=').append(entry.getValue());
				argBuf.append(' ');
			}			
		}

		argBuf.append("token=").append(token).append(' ');
		argBuf.append("secret=").append(key);
		//surround the arguments with u' and '
		argBuf.insert(0, "u'").append("'");

		try {

			// The token and secret are masked so debug output does not print them.
			if (DEBUG) log("Sig src: [" + argBuf.toString().replace("token=" + token + " secret=" + key, "token=**** secret=****") + "]", false);

			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] hash = md.digest(argBuf.toString().getBytes("utf-8"));
			return byteArrayToHexString(hash);
		} catch (NoSuchAlgorithmException e) {
			log("SHA-1 not supported: " + e.getLocalizedMessage(), true);
			return null;
		} catch (UnsupportedEncodingException e) {
			log("UTF-8 encoding not supported: " + e.getLocalizedMessage(), true);
			return null;
		}
	}

	/**
	 * Each argument becomes a text part of the multipart body, with no URL encoding.
	 */
	private List<Part> buildArgParts(Map<String,String> args) {
		List<Part> output = new ArrayList<Part>();
		if (args != null) {
			for (Map.Entry<String, String> entry : args.entrySet()) {
				output.add(new StringPart(entry.getKey(), entry.getValue(), "utf-8"));
			}
		}
		return output;
	}
	
	/**
	 * Joins args as key=value pairs with '&', each part URL-encoded as UTF-8; a null value sends
	 * the key alone. Null or empty args give "" and not null.
	 */
	private String buildArgString(Map<String,String> args) {
		StringBuffer argString = new StringBuffer();

		if (args != null) {
			boolean first = true;
			for (Map.Entry<String, String> entry : args.entrySet()) {
				if (first) {
					first = false;
				} else {
					argString.append('&');
				}

				String key = entry.getKey();
				String val = entry.getValue();
				try {
					key = URLEncoder.encode(key, "utf-8");
					argString.append(key);
					if (val != null) {
						val = URLEncoder.encode(val, "utf-8");
						argString.append('=').append(val);
					}
				} catch (UnsupportedEncodingException e) {
					log("utf-8 encoding unsupported: " + e.getLocalizedMessage(), false);
				}
			}
		}

		return argString.toString();
	}

	// ----------------------------------------------------------------
	static String byteArrayToHexString(byte in[]) {

		byte ch = 0x00;
		int i = 0;

		if (in == null || in.length <= 0)
			return null;

		String hexDigits[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

		StringBuffer out = new StringBuffer(in.length * 2);

		while (i < in.length) {
			ch = (byte) (in[i] & 0xF0); // Strip off high nibble

			// The shift works on a value promoted to int with its sign kept, so a set top bit
			// leaves extra high bits; the mask on the next step brings the result back to 0..15
			// for the table lookup.
			ch = (byte) (ch >>> 4);
			// shift the bits down

			ch = (byte) (ch & 0x0F);
			// must do this is high order bit is on!

			out.append(hexDigits[ch]); // convert the nibble to a String Character
			// The low nibble is masked directly, so it is always 0..15.
			ch = (byte) (in[i] & 0x0F); // Strip off low nibble 
			out.append(hexDigits[ch]); // convert the nibble to a String Character
			i++;

		}

		return out.toString();

	}

}
