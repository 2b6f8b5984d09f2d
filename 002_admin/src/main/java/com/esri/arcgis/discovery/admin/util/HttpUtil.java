package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class providing utility methods for http services and json e.g. getting json response from rest url
 *
 */
public class HttpUtil {
    public static final int CONNECTION_TIMEOUT = 5000; //Five seconds in milliseconds

    private static TrustManager[] trustManagers;

    private static final String[] STRINGS;

    /**
     * POST HTTP request helper method. This method should be used to create and post an HTML form (multipart) e.g. for uploading files or binary data.
     * This method works with https servers; SSL certificates and host names are validated using the platform defaults.
     * @param postURL string
     * @param binaryFiles Map <String, String> where key is form label and value is path to a file to be posted. May be null.
     * @param objectsToPost Map <String, String> where key is form label and value is the actual value (e.g. string representation of object).May be null.
     * @param username Optional string usename to authenticate
     * @param password Optional string password to authenticate
     * @return JSONObject response
     * @throws Exception 
     */
    public static JSONObject postFilesToURL(String postURL, Map<String, String> binaryFiles, Map<String, String> objectsToPost, String username, String password) throws Exception {
        DefaultHttpClient httpclient = null;

        try {
            if(objectsToPost == null) {
                objectsToPost = new HashMap<String, String>();
            }
            if(!objectsToPost.containsKey("")) objectsToPost.put("", STRINGS[18]);

            httpclient = HttpUtil.getNewHttpClient(postURL);

            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
            }

            HttpPost httppost = new HttpPost(postURL);
            httppost.getParams().setParameter(STRINGS[15], new Integer(CONNECTION_TIMEOUT));

            MultipartEntity entity = new MultipartEntity();

            if(binaryFiles != null) {
                //First add file data and then add all other properties
                Iterator<String> iter = binaryFiles.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String filePath = binaryFiles.get(key);
                    ContentBody cb = new FileBody(new File(filePath));
                    entity.addPart(key, cb);
                }
            }

            if(objectsToPost != null) {
                Iterator<String> iter = objectsToPost.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    ContentBody cb = new StringBody(objectsToPost.get(key));
                    entity.addPart(key, cb);
                }
            }
            httppost.setEntity(entity);

            httppost.setHeader(STRINGS[16], AdminTokenUtil.ADMIN_REFERER);
            httppost.setHeader(STRINGS[17], AdminTokenUtil.ADMIN_REFERER);

            BasicResponseHandler handler = new BasicResponseHandler();
            String responseStr = httpclient.execute(httppost, handler);

            if (responseStr == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }

            return new JSONObject(responseStr);
        } catch(IOException e) {
            throw handleConnectionIOException(postURL, e);
        } finally {
            if(httpclient != null) {httpclient.getConnectionManager().shutdown();}
        }
    }
    
    /**
     * POST HTTP request helper method. This method should be used to create and post an HTML form (multipart) e.g. for uploading files or binary data.
     * This method works with https servers; SSL certificates and host names are validated using the platform defaults.
     * @param postURL string
     * @param binaryInputsteams Map <String, InputStream> where key is form label and value is a stream data to be posted. May be null.
     * @param objectsToPost Map <String, String> where key is form label and value is the actual value (e.g. string representation of object).May be null.
     * @param headersToPost Map <String, String> of headers to set on the request. May be null.
     * @param username Optional string username to authenticate
     * @param password Optional string password to authenticate
     * @return JSONObject response
     * @throws Exception 
     */
    public static JSONObject postInputStreamToURL(String postURL, Map<String, InputStream> binaryInputsteams, Map<String, String> objectsToPost,
    		Map<String, String> headersToPost, String username, String password) throws Exception {
    	DefaultHttpClient httpclient = null;

    	try {
    		if(objectsToPost == null) {
    			objectsToPost = new HashMap<String, String>();
    		}
    		if(!objectsToPost.containsKey("")) objectsToPost.put("", STRINGS[21]);

    		httpclient = HttpUtil.getNewHttpClient(postURL);

    		if (username != null && password != null) {
    			httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
    					new UsernamePasswordCredentials(username, password));
    		}

    		HttpPost httppost = new HttpPost(postURL);
    		httppost.getParams().setParameter(STRINGS[22], new Integer(CONNECTION_TIMEOUT));

    		MultipartEntity entity = new MultipartEntity();

    		if(binaryInputsteams != null) {
    			//First add file data and then add all other properties
    			Iterator<String> iter = binaryInputsteams.keySet().iterator();
    			while (iter.hasNext()) {
    				String key = iter.next();
    				InputStream stream = binaryInputsteams.get(key);
    				ContentBody cb = new InputStreamBody(stream, key);
    				entity.addPart(key, cb);
    			}
    		}

    		if(objectsToPost != null) {
    			Iterator<String> iter = objectsToPost.keySet().iterator();
    			while (iter.hasNext()) {
    				String key = iter.next();
    				ContentBody cb = new StringBody(objectsToPost.get(key));
    				entity.addPart(key, cb);
    			}
    		}
    		
    		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
    		if(objectsToPost != null) {
    			for (String key : objectsToPost.keySet()) {
    				nvps.add(new BasicNameValuePair(key, objectsToPost.get(key)));
    			}
    		}
    		httppost.setEntity(entity);
    		
    		if(headersToPost != null) {
    			for (String key : headersToPost.keySet()) {
    				httppost.setHeader(key, headersToPost.get(key));
    			}
    		} else {
    			httppost.setHeader(STRINGS[23], AdminTokenUtil.ADMIN_REFERER);
    			httppost.setHeader(STRINGS[24], AdminTokenUtil.ADMIN_REFERER);
    		}
    		
    		BasicResponseHandler handler = new BasicResponseHandler();
    		String responseStr = httpclient.execute(httppost, handler);

    		if (responseStr == null) {
    			throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
    		}
    		
    		return new JSONObject(responseStr);
    	} catch(IOException e) {
    		throw handleConnectionIOException(postURL, e);
    	} finally {            
    		if(httpclient != null) {httpclient.getConnectionManager().shutdown();}
    	}
    }
    
    /**
     * POST HTTP request helper method. This method should be used to create and post an HTML form (multipart) e.g. for uploading files or binary data.
     * This method works with https servers; SSL certificates and host names are validated using the platform defaults.
     * @param postURL string
     * @param binaryInputsteams Map <String, InputStream> where key is form label and value is a stream data to be posted. May be null.
     * @param objectsToPost Map <String, String> where key is form label and value is the actual value (e.g. string representation of object).May be null.
     * @param username Optional string username to authenticate
     * @param password Optional string password to authenticate
     * @return JSONObject response
     * @throws Exception 
     */
    public static JSONObject postInputStreamToURL(String postURL, Map<String, InputStream> binaryInputsteams, Map<String, String> objectsToPost,
    		String username, String password) throws Exception {
    	return postInputStreamToURL(postURL, binaryInputsteams, objectsToPost, null, username, password);
    }

    /**
     * Same as other method but posts only string properties.
     * @param postURL
     * @param props
     * @param username
     * @param password
     * @throws Exception 
     */
    public static JSONObject postPropsToURL(String postURL, Map<String, String> props, String username, String password) throws Exception {
        if(props == null) {
            props = new HashMap<String, String>();
        }
        try {
            if(!props.containsKey("f")) props.put("f", STRINGS[56]);
            if(AsyncJobsManager.isJobAsync())
                props.put(STRINGS[55], AsyncJobsManager.getAsyncJobId());
        } catch(Exception e) {
            throw e;
        }
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        if(props != null) {
            for (String key : props.keySet()) {
                nvps.add(new BasicNameValuePair(key, props.get(key)));
            }
        }
        return postToURL(postURL, nvps, null, username, password);
    }
    
    public static JSONObject postMultValPropsToURL(String postURL, Map<String, List<String>> props, String username, String password) throws Exception {
    	List <NameValuePair> nvps = new ArrayList <NameValuePair>();
    	if(props != null) {
    		for (String key : props.keySet()) {
    			List <String> multValues = props.get(key);
    			if(multValues != null) {
    				for (String v : multValues) {
    					nvps.add(new BasicNameValuePair(key, v));
    				}
    			}
    		} 
    	}
    	nvps.add(new BasicNameValuePair("", STRINGS[14]));
    	return postToURL(postURL, nvps, null, username, password);
    }

    public static JSONObject postToURL(String postURL, List<NameValuePair> urlPostProps, Map<String, String> headersToPost,
            String username, String password) throws Exception {
        DefaultHttpClient httpclient = null;
        try {
            httpclient = HttpUtil.getNewHttpClient(postURL);

            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(postURL);
            httppost.getParams().setParameter(STRINGS[52], new Integer(CONNECTION_TIMEOUT));
            httppost.setEntity(new UrlEncodedFormEntity(urlPostProps, STRINGS[48]));

            if(headersToPost != null) {
                for (String key : headersToPost.keySet()) {
                    httppost.setHeader(key, headersToPost.get(key));
                }
            }

            if(headersToPost == null || (!headersToPost.containsKey(STRINGS[50]) && !headersToPost.containsKey(STRINGS[49]))) {
                httppost.setHeader(STRINGS[51], AdminTokenUtil.ADMIN_REFERER);
                httppost.setHeader(STRINGS[53], AdminTokenUtil.ADMIN_REFERER);
            }

            BasicResponseHandler handler = new BasicResponseHandler();
            String responseStr = httpclient.execute(httppost, handler);

            if (responseStr == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }

            return new JSONObject(responseStr);
        } catch(IOException e) {
            throw handleConnectionIOException(postURL, e);
        } finally {            
            if(httpclient != null){httpclient.getConnectionManager().shutdown();}
        }
    }

    public static JSONObject getFromURL(String postURL, List<NameValuePair> urlPostProps, Map<String, String> headersToPost) throws Exception {
        DefaultHttpClient httpclient = null;
        InputStream instream = null;
        JSONObject jsonResp = null;
        try {
            httpclient = HttpUtil.getNewHttpClient(postURL);

            HttpGet request = new HttpGet(urlPostProps == null || urlPostProps.isEmpty() ? postURL
                    : postURL + "?" + URLEncodedUtils.format(urlPostProps, STRINGS[48]));

            request.getParams().setParameter(STRINGS[19], new Integer(CONNECTION_TIMEOUT));

            if(headersToPost != null) {
                for (String key : headersToPost.keySet()) {
                    request.setHeader(key, headersToPost.get(key));
                }
            }

            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();

            instream = entity.getContent();
            byte[] responseBytes = StreamUtil.readBytesFromStream(instream);

            jsonResp = new JSONObject(new String(responseBytes));

        } catch(IOException e) {
            String server = getHost(postURL);
            throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(server).message());
        } finally {            
            try {
                instream.close();
            } catch(Exception e) {}

            try {
                if(httpclient != null) {httpclient.getConnectionManager().shutdown();}
            } catch(Exception e) {
                throw e;
            }
        }
        return jsonResp;
    }
    
    /**
     * Get either file data or text data response from url.
     *  This method works with https servers; SSL certificates and host names are validated using the platform defaults.
     * @param requestUrl string
     * @param requestParams request parameters appended to the url
     * @param username Optional string username to authenticate
     * @param password Optional string password to authenticate
     * @return InputStream to either byte data or text
     * @throws Exception 
     */    
    public static InputStream getFromURL(String requestUrl, Map<String, String> requestParams, String username, String password) throws Exception {
        return getFromURL(requestUrl, requestParams, username, password, null);
    }

    public static JSONObject postPropsToURL(String postUrl, Map<String, String> requestParams, Map<String, String> headersMap) throws Exception {
        if(requestParams == null) {
            requestParams = new HashMap<String, String>();
        }
        try {
            if(!requestParams.containsKey("f")) requestParams.put("f", STRINGS[45]);
            if(AsyncJobsManager.isJobAsync())
                requestParams.put(STRINGS[46], AsyncJobsManager.getAsyncJobId());
        } catch(Exception e) {
            throw e;
        }
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        if(requestParams != null) {
            for (String key : requestParams.keySet()) {
                nvps.add(new BasicNameValuePair(key, requestParams.get(key)));
            }
        }
        return postToURL(postUrl, nvps, headersMap, null, null);
    }

    /**
     * Get input stream to either byte data or text data response from url. Data depends on response type.
     * 
     * This method works with https servers; SSL certificates and host names are validated using the platform defaults.
     * @param requestUrl string
     * @param requestParams
     * @param username
     * @param password
     * @param headersMap
     * @return InputStream to either byte data or text
     * @throws Exception 
     */    
    public static InputStream getFromURL(String requestUrl, Map<String, String> requestParams, String username, String password, Map<String, String> headersMap) throws Exception {
        DefaultHttpClient httpclient = null;
        InputStream instream = null;
        ByteArrayInputStream bais = null;

        try {
            if(requestParams == null) {
                requestParams = new HashMap<String, String>();
            }
            try {
                if(!requestParams.containsKey("f")) requestParams.put("f", STRINGS[32]);
            } catch(Exception e) {
                throw e;
            }

            String paramslistStr = "";
            if(requestParams != null) {
                for (String key : requestParams.keySet()) {
                    paramslistStr = paramslistStr + URLEncoder.encode(key, STRINGS[30]) + "=" + URLEncoder.encode(requestParams.get(key), STRINGS[31]) + "&";
                }
            }

            requestUrl = requestUrl + "?" + paramslistStr;

            httpclient = HttpUtil.getNewHttpClient(requestUrl);

            if(username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
            }
            HttpGet request = new HttpGet(requestUrl);

            request.getParams().setParameter(STRINGS[28], new Integer(CONNECTION_TIMEOUT));

            if(headersMap != null) {
                for (String key : headersMap.keySet()) {
                    request.setHeader(key, headersMap.get(key));
                }
            }

            try {
                if(headersMap == null || (!headersMap.containsKey(STRINGS[26]) && !headersMap.containsKey(STRINGS[27]))) {
                    request.setHeader(STRINGS[25], AdminTokenUtil.ADMIN_REFERER);
                    request.setHeader(STRINGS[29], AdminTokenUtil.ADMIN_REFERER);
                }
            } catch(Exception e) {
                throw e;
            }

            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();

            instream = entity.getContent();
            byte[] responseBytes = StreamUtil.readBytesFromStream(instream);

            bais = new ByteArrayInputStream(responseBytes);

        } catch(IOException e) {
            throw handleConnectionIOException(requestUrl, e);
        } finally {            
            try {
                instream.close();
            } catch(Exception e) {}

            try {
                if(httpclient != null) {httpclient.getConnectionManager().shutdown();}
            } catch(Exception e) {
                throw e;
            }
        }
        return bais;
    }

    /**
     * Get byte array from response.
     * @param requestUrl
     * @param requestParams
     * @param username
     * @param password
     * @return Byte array from url.
     * @throws Exception 
     */
    public static DownloadFileResponse getDownloadFileResponseFromURL(String requestUrl, Map<String, String> requestParams, String username, String password) throws Exception {
        DefaultHttpClient httpclient = null;
        InputStream instream = null;
        DownloadFileResponse downloadResponse = null;

        try {
            if(requestParams == null) {
                requestParams = new HashMap<String, String>();
            }

            String paramslistStr = "";
            if(requestParams != null) {
                for (String key : requestParams.keySet()) {
                    paramslistStr = paramslistStr + URLEncoder.encode(key, STRINGS[43]) + "" + URLEncoder.encode(requestParams.get(key), STRINGS[40]) + "";
                }
            }

            requestUrl = requestUrl + "" + paramslistStr;

            httpclient = HttpUtil.getNewHttpClient(requestUrl);

            if(username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
            }
            HttpGet request = new HttpGet(requestUrl);

            request.getParams().setParameter(STRINGS[44], new Integer(CONNECTION_TIMEOUT));

            request.setHeader(STRINGS[38], AdminTokenUtil.ADMIN_REFERER);
            request.setHeader(STRINGS[41], AdminTokenUtil.ADMIN_REFERER);

            HttpResponse response = httpclient.execute(request);

            downloadResponse = new DownloadFileResponse();
            HttpEntity entity = response.getEntity();
            Header[] headers = response.getAllHeaders();
            String filename = "";
            for(int i = 0; i < headers.length; i++) {
                if(headers[i].getName().equalsIgnoreCase(STRINGS[39])) {
                    String fileNameHeaderStr = headers[i].getValue();

                    if(fileNameHeaderStr == null) break;

                    int index = fileNameHeaderStr.indexOf(STRINGS[42]);
                    if(index > 0) {
                        filename = fileNameHeaderStr.substring(index + 10, fileNameHeaderStr.length() - 1);
                    }
                    break;
                }
            }

            downloadResponse.setFilename(filename);

            instream = entity.getContent();

            byte[] responseBytes = IOUtils.toByteArray(instream);

            downloadResponse.setFileLength(responseBytes.length);

            downloadResponse.setInstream(new ByteArrayInputStream(responseBytes));
            downloadResponse.setData(responseBytes);   

        } catch(IOException e) {
            throw handleConnectionIOException(requestUrl, e);
        } finally {            
            try {
                instream.close();
            } catch(Exception e) {}

            try {
                if(httpclient != null) {httpclient.getConnectionManager().shutdown();}
            } catch(Exception e) {
                throw e;
            }
        }
        return downloadResponse;
    }

    /**
     * General IOException handler. 
     * @param requestUrl
     * @param ioe
     * @return IOException instance with error message.
     */
    protected static IOException handleConnectionIOException(String requestUrl, IOException ioe) {
        return new IOException(AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(URLUtil.getUrlWithoutQueryParameters(requestUrl)).message() + STRINGS[20] + ioe.getMessage());
    }

    /**
     * Check AGS response JSON object for proper success status codes
     * @param jsonRespObj
     * @param requestUrl The URL that was used with the request
     * @throws Exception 
     */
    public static void assertResponseSuccess(JSONObject jsonRespObj, String requestUrl) throws Exception {
    	if(jsonRespObj.has(STRINGS[2])) {
    		if(jsonRespObj.getString(STRINGS[5]).equalsIgnoreCase(STRINGS[9])) {
    			StringBuilder errorMesssage = new StringBuilder();
    			errorMesssage.append(STRINGS[10]);
    			JSONArray messages = jsonRespObj.optJSONArray(STRINGS[11]);

    			if(messages != null) {
    				errorMesssage = new StringBuilder();
    				for(int i = 0; i < messages.length(); i++) {
    					errorMesssage.append((Object) messages.get(i));
    				}
    			}
    			throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(requestUrl, errorMesssage).message());
    		}
    	} else if(jsonRespObj.has(STRINGS[12]) && !jsonRespObj.getBoolean(STRINGS[3])) {
    		StringBuilder errorMesssage = new StringBuilder();
    		errorMesssage.append(STRINGS[13]);

    		JSONArray messages = jsonRespObj.optJSONArray(STRINGS[7]);
    		if(messages != null) {
    			errorMesssage = new StringBuilder();
    			for(int i = 0; i < messages.length(); i++) {
    				errorMesssage.append((Object) messages.get(i));
    			}
    		}
    		throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(requestUrl, errorMesssage).message());
    	}
    	if(jsonRespObj.has(STRINGS[0])) {
    		JSONObject errorObj = jsonRespObj.getJSONObject(STRINGS[6]);
    		int code = errorObj.optInt(STRINGS[8]);
    		String message = errorObj.optString(STRINGS[4]);
    		if(message == null) message = STRINGS[1];
    		throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(requestUrl, message).message(), code);
    	}
    }

    /**
     * Check to see if url is available at the moment.
     * @param fileUrl
     */
    public static boolean isURLAlive(String fileUrl) {
        HttpGet request = null;
        DefaultHttpClient httpclient = null;
        boolean isAlive = false;

        try {
            if(fileUrl == null) return false;
        } catch(Exception e) {
            throw e;
        }

        try {
            URL url = new URL(fileUrl);
            String protocol = url.getProtocol().toLowerCase();
            
            if(protocol.equals(STRINGS[47])) {
                url.openConnection().connect();
                isAlive = true;
            } else {
                request = new HttpGet(fileUrl);
                httpclient = HttpUtil.getNewHttpClient(fileUrl);
                HttpResponse response = httpclient.execute(request);
                response.getEntity();
                isAlive = true;
            }

        } catch(Exception e) {
            try {
            	if(request != null) request.abort();
            } catch(Exception e1) {
                throw e1;
            }
            isAlive = false;
        } finally {
            try {
                if(httpclient != null) {httpclient.getConnectionManager().shutdown();}
            } catch(Exception e) {
                throw e;
            }           
        }
        return isAlive;
    }

    /**
     * Get host i.e. ags host from url.
     * @param url
     * @return host string without protocol prefix or port number.
     */    
    public static String getHost(String url) {
        try {
            if(url == null) return null;
        } catch(Exception e) {
            throw e;
        }
        try {
            URL server = new URL(url);
            return server.getHost();    
        } catch(Exception e) {  
        }
        return null;
    }

    /**
     * Get properly formatted url to an admin resource.
     * @param adminUrl
     * @return formatted url
     */    
    public static String getHttpsAdminUrl(String adminUrl) {
        if(adminUrl == null) return null;

        if(adminUrl.startsWith(STRINGS[33])) return adminUrl;

        adminUrl = adminUrl.replace(STRINGS[35], STRINGS[34]).replace(STRINGS[36], STRINGS[37]);

        return adminUrl;
    }

    /**
     * Get properly formatted url to an admin resource.
     * @param adminUrl
     * @return formatted url
     */    
    public static String getHttpAdminUrl(String adminUrl) {
        if(adminUrl == null) return null;

        if(adminUrl.startsWith(STRINGS[63])) return adminUrl;

        adminUrl = adminUrl.replace(STRINGS[62], STRINGS[64]).replace(STRINGS[60], STRINGS[61]);

        return adminUrl;
    }
    
    /**
     * Get complement url to an admin resource.
     * @param adminUrl
     * @return complement url
     */    
    public static String getAdminUrlComplement(String adminUrl) {
    	if(adminUrl == null) return null;
    	
    	if(adminUrl.startsWith(STRINGS[71]) && adminUrl.contains(STRINGS[73])) {
    		return adminUrl.replace(STRINGS[75], STRINGS[76]).replace(STRINGS[67], STRINGS[72]);
    	} else if(adminUrl.startsWith(STRINGS[65]) && adminUrl.contains(STRINGS[70])) {
    		return adminUrl.replace(STRINGS[74], STRINGS[68]).replace(STRINGS[66], STRINGS[69]);
    	}
    	
    	return adminUrl;
    }

    /**
     * This method will return a thread safe client that works for both http and https protocols.
     */
    public static DefaultHttpClient getNewHttpClient(String url) throws Exception {
        // Checks
        Args.checkForNull(url);

        URL fileUrl = new URL(url);

        // If protocol is not secure then use normal way to get client.
        try {
            String protocol = fileUrl.getProtocol();

            if(protocol.equalsIgnoreCase(STRINGS[59])) 
                return new DefaultHttpClient();
        } catch(Exception e) {
            throw e;
        }

        // Create client with the default certificate and host name validation.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        int port;

        try {
            if(fileUrl.getPort() != -1) port = fileUrl.getPort();
            else port = fileUrl.getDefaultPort();
        } catch(Exception e) {
            throw e;
        }

        Scheme httpsScheme = new Scheme(STRINGS[57], port, sf);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(httpsScheme);

        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(schemeRegistry);

        return new DefaultHttpClient(ccm);
    }
    
    /**
     * Get parameter map from request. This general method is suitable for simple form based http post.
     * But it should be avoided for too complex forms. More explicit mapping should be used for such forms.
     * @param request
     * @return parameters map (param name -> param value for that name).
     */
    public static Map<String,String> getParameterMapFromRequest(HttpServletRequest request) {
        Enumeration<String> requestParameterNames = request.getParameterNames();
        Map<String, String> paramMap = new HashMap<String, String>();
        String paramName = null;
        while(requestParameterNames.hasMoreElements()) {
            paramName = requestParameterNames.nextElement();
            paramMap.put(paramName, request.getParameter(paramName));
        }
        paramMap.put("", STRINGS[54]);
        return paramMap;
    }
    
    /**
     * Class to represent data given when making a download request.
     *
     */
    static public class DownloadFileResponse {
        byte[] data;
        int fileLength;
        String filename;
        InputStream instream;
        
        public DownloadFileResponse() {}

        public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
            this.fileLength = fileLength;
            this.filename = filename;
            this.instream = instream;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getFileLength() {
            return fileLength;
        }

        public void setFileLength(int fileLength) {
            this.fileLength = fileLength;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public InputStream getInstream() {
            return instream;
        }

        public void setInstream(InputStream instream) {
            this.instream = instream;
        }
        
    }

    static {
        // Encoded string table, decoded once when the class is loaded.
        String[] stringTable = {
                "\112\161\070\046\130", "", "\134\167\053\075\137\134", "\134\166\051\052\117\134\160", "\102\146\071\072\113\110\146", "\134\167\053\075\137\134", "\112\161\070\046\130", "\102\146\071\072\113\110\146\071", "\114\154\056\054", "\112\161\070\046\130", "",
                "\102\146\071\072\113\110\146\071", "\134\166\051\052\117\134\160", "", "", "", "", "", "", "", "", "",
                "", "", "", "\175\146\054\054\130\112\161", "\135\146\054\054\130\112\161", "\175\146\054\054\130\112\161", "", "\135\146\054\054\130\112\161", "\172\127\014\144\022", "\172\127\014\144\022", "\105\160\045\047",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "\105\160\045\047", "", "", "\172\127\014\144\022", "\175\146\054\054\130\112\161", "\135\146\054\054\130\112\161", "\175\146\054\054\130\112\161", "\107\167\076\071\004\114\154\044\047\117\114\167\043\046\104\001\167\043\044\117\100\166\076", "\135\146\054\054\130\112\161", "",
                "", "\105\160\045\047", "\107\167\076\071\131", "", "\107\167\076\071", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
        };
        for (int i = 0; i < stringTable.length; i++) {
            stringTable[i] = decode(stringTable[i]);
        }
        STRINGS = stringTable;

        trustManagers = null;
	}

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
