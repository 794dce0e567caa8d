package com.welmelio.android.ipbike.upload;

import android.content.Context;
import android.util.Base64;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelper {
	private static final Logger Logger = LoggerFactory.getLogger( HttpHelper.class );

	private static final int TIMEOUT_VALUE = 180000;

	private static final int BASE64_BUFFER_SIZE = 5700;

    public static final int GET = 0;
    public static final int POST= 1;
    public static final int PUT = 2;

    // Prefixed to the error message when a request fails with an unknown host.
    public static String sNoInternetError = "";

	protected SpannedString mLastError = null;
	protected DefaultHttpClient mDefaultClient = null;
	public HttpHelper() {
		mLastError = new SpannedString("");
	}

	public void setUserDefinedClient ()
	{
		if(IpBikeApplication.sAllowInsecureUpload) {
			setTrustingClient();
		} else {
			setdefaultClient();
		}
	}
	public void setdefaultClient ()
	{
	    HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_VALUE);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_VALUE);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
        HttpProtocolParams.setUserAgent(httpParams, "IpBike");

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);

        mDefaultClient = new DefaultHttpClient(cm, httpParams);
	}
	public void setdefaultClient (int timeout)
	{
	    HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
        HttpProtocolParams.setUserAgent(httpParams, "IpBike");

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);

        mDefaultClient = new DefaultHttpClient(cm, httpParams);
	}
	public void shutdown()
	{
		mDefaultClient.getConnectionManager().shutdown();
	}

	/**
	 * Socket factory that accepts any server certificate. Used by the trusting client when
	 * insecure uploads are allowed.
	 */
	 public class MySSLSocketFactory extends SSLSocketFactory {
		    SSLContext sslContext = SSLContext.getInstance("TLS");

		    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		            super(truststore);

		        X509TrustManager tm = new X509TrustManager() {
					@Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			            Logger.trace("checkClientTrusted authType :{}", authType);
			            for (int i = 0 ;i < chain.length ;i++) {
			            }

			        }

					@Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			            Logger.trace("checkServerTrusted authType :{}", authType);
			            for (int i = 0 ;i < chain.length ;i++) {
			            }
			        }

					@Override
                    public X509Certificate[] getAcceptedIssuers() {
			            Logger.trace("getAcceptedIssuers");
			            return new X509Certificate[0];
			        }
		        };

		        sslContext.init(null, new TrustManager[] { tm }, null);
		    }

		    @Override
		    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {

		    	SSLSocket socket1 = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		        String[] protocols = socket1.getSupportedProtocols();
		        for (int i = 0; i < protocols.length; i++) {
		        	Logger.trace("protocols {} : '{}'", i, protocols[i]);
				}
		        return socket1;
		    }

		    @Override
		    public Socket createSocket() throws IOException {
		    	SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
		        String[] protocols = socket.getSupportedProtocols();
		        for (int i = 0; i < protocols.length; i++) {
		        	Logger.info("protocols {} : '{}'", i, protocols[i]);
				}
				return socket;
		    }
	}
	 public void setTrustingClient() {
	    	mDefaultClient = (DefaultHttpClient) getNewTrustingHttpClient();
	  }

	public HttpClient getNewTrustingHttpClient() {

	    try {
	            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	            trustStore.load(null, null);

	            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
	            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

	            HttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	            HttpProtocolParams.setUserAgent(params, "IpBike");

	            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_VALUE);
	            HttpConnectionParams.setSoTimeout(params, TIMEOUT_VALUE);

	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));

	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	            return new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	            return new DefaultHttpClient();
	    }
	}

	public HttpResponse execute(HttpUriRequest get) throws ClientProtocolException, IOException {
		return mDefaultClient.execute(get);
	}

	public SpannedString getLastError() {
		return mLastError;
	}

	// POST a file (special auth header)
	public HttpResponse postProtectedFile(String url, String params_postData, String mime_type, File file_path,
			String accepttypes) {
		try {
			HttpPost post = new HttpPost(url);
			if (params_postData != null) {
				post.addHeader("Authorization", params_postData);
			}

			if (accepttypes != null) {
				post.addHeader("Accept", accepttypes);
			}
			Logger.trace("postProtectedFile Url :{} file :{}",url,file_path.getName());
			HttpEntity new_body = new FileEntity(file_path, mime_type);
			post.setEntity(new_body);
			return mDefaultClient.execute(post);
		} catch (IllegalArgumentException e) {
			generateExceptionErrorMessage(e,"HttpHelper","postProtectedFile", "url :" + url);

		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","postProtectedFile", "url :" + url, "file_path :" + file_path.getPath());
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","postProtectedFile", "url :" + url, "file_path :" + file_path.getPath());
		}
		return null;
	}

	public HttpResponse putProtectedFile(String url, String params_postData, String mime_type, File file_path) {
		try {
			HttpPut put = new HttpPut(url);
			put.addHeader("Authorization", params_postData);
			Logger.trace("putProtectedFile Url :{} file :{}",url,file_path.getName());
			HttpEntity new_body = new FileEntity(file_path, mime_type);
			put.setEntity(new_body);
			return mDefaultClient.execute(put);
		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","putProtectedFile", "url :" + url, "file_path :" + file_path.getPath());
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","putProtectedFile", "url :" + url, "file_path :" + file_path.getPath());
		}
		return null;
	}

	/**
	 * This will GET the page with the given Authorization header if provided.
	 *
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            the content of the Authorization header if any.
	 * @param accepttypes
	 *            the content of the accept header if any.
	 * @return the response from the server or null if exception
	 */
	public HttpResponse getProtectedPage(String url, String params_postData, String accepttypes) {
		HttpResponse response = null;
		try {
			HttpGet get = new HttpGet(url);
			if (params_postData != null) {
				get.addHeader("Authorization", params_postData);
			}
			if (accepttypes != null) {
				get.addHeader("Accept", accepttypes);
			}
			Logger.debug("getProtectedPage Url :{}",url);
			response = mDefaultClient.execute(get);
			Logger.trace("getProtectedPage done :");
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","getProtectedPage", "url :" + url);
		} catch (IllegalArgumentException e) {
			generateExceptionErrorMessage(e,"HttpHelper","getProtectedPage", "url :" + url);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","getProtectedPage", "url :" + url);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","getProtectedPage", "url :" + url);
		}
		return response; // Failed
	}

	/**
	 * This will POST the data form url encoded with a basic auth header if auth_plain is given.
	 *
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            to encode and add to the page.
	 * @param auth_plain
	 *            plain user:password to basic encode if non null.
	 * @return
	 */
	public HttpResponse PostData(String url, List<NameValuePair> params_postData, String auth_plain) {
		try {
			HttpPost post = new HttpPost(url);
			Logger.debug("PostData Url :{}", url);

			// compute the auth
			if (auth_plain != null) {
	            post.addHeader("Authorization", "Basic " + Base64.encodeToString(auth_plain.getBytes(),
	                    2));
	        }
			HttpEntity new_body = new UrlEncodedFormEntity(params_postData, "UTF-8");
			Logger.trace("PostData Entity :{}", new_body.toString());
			post.setEntity(new_body);
			post.addHeader("Content-type", "application/x-www-form-urlencoded");
			return mDefaultClient.execute(post);
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData", "url :"+url);
		} catch (SSLException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData","url :" + url);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData", "url :"+url);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData", "url :"+url);
		}
		return null;
	}

	/**
	 * This will PUT the data form url encoded with a basic auth header if auth_plain is given.
	 *
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            to encode and add to the page.
	 * @param auth_plain
	 *            plain user:password to basic encode if non null.
	 * @return
	 */
	public HttpResponse PutData(String url, List<NameValuePair> params_postData, String auth_plain) {
		try {
			HttpPut put = new HttpPut(url);
			Logger.debug("PutData Url :{}", url);

			// compute the auth
			if (auth_plain != null) {
	            put.addHeader("Authorization", "Basic " + Base64.encodeToString(auth_plain.getBytes(),
	                    2));
	        }
			put.setEntity(new UrlEncodedFormEntity(params_postData, "UTF-8"));
			put.addHeader("Content-type", "application/x-www-form-urlencoded");
			return mDefaultClient.execute(put);
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","httpPut", "url :"+url);
		} catch (SSLException e) {
			generateExceptionErrorMessage(e,"HttpHelper","httpPut", "url :"+url);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","httpPut", "url :"+url);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","httpPut", "url :"+url);
		}
		return null;
	}

	/**
	 * This is a rest method with choice of verb...
	 *
	 * @param verb
	 *            GET, POST or PUT
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            to encode and add to the page.
	 * @param auth_plain
	 *            plain user:password to basic encode if non null.
	 * @return
	 */
	public HttpResponse SimpleRestData(int verb, String url, List<NameValuePair> params_postData, String auth_plain) {
		String data = "";
		HttpUriRequest method = null;
		HttpEntityEnclosingRequestBase new_method = null;
		try {

			switch (verb) {
			case GET:
				// For GET we move the data to the url.
				boolean first = true;
				String paramurl="";
		         for ( NameValuePair param : params_postData) {
		        	 if (first) {
		        		 paramurl+= "?";
		        		 first = false;
		        	 } else {
			        	 paramurl+= "&";
		        	 }

			         paramurl +=encode(param.getName(), "UTF-8");
			         paramurl+="=";

			         paramurl  +=encode(param.getValue(), "UTF-8");
		         }

	             String moved_to = url + paramurl;
		         Logger.trace("SimpleRestData GET paramurl :{}", moved_to);
		         method = new HttpGet(moved_to);
				break;
			case POST:
				method = new HttpPost(url);
				new_method = (HttpPost)method;
				break;
			case PUT:
				method = new HttpPut(url);
				new_method = (HttpPut)method;
				break;
			default:
				break;
			}

			Logger.debug("SimpleRestData Url :{}", url);

			// compute the auth
			if (auth_plain != null) {
	            method.addHeader("Authorization", "Basic " + Base64.encodeToString(auth_plain.getBytes(),
	                    2));
	        }
			if (new_method != null) {
				for ( NameValuePair param : params_postData) {
			         data +=param.getName();
			         data +=" = ";
		        	 data +=param.getValue();
			         data +="\n";
		         }
				Logger.trace("SimpleRestData Entity :{}", data);
				HttpEntity new_body = new StringEntity(data, "UTF-8");
				new_method.setEntity(new_body);
				new_method.addHeader("Content-type", "text");
			}

			Logger.trace("SimpleRestData :{}", method);

			return mDefaultClient.execute(method);
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","SimpleRestData", "url :"+url);
		} catch (SSLException e) {
			generateExceptionErrorMessage(e,"HttpHelper","SimpleRestData", "url :"+url);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","SimpleRestData", "url :"+url);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","SimpleRestData", "url :"+url);
		}
		return null;
	}

	private void generateExceptionErrorMessage(Exception e, String classname, String methodname, final String...parameter) {
		String message = "";
		if(e.getClass() == UnknownHostException.class ) {
			// As we use the spanned mLastError for UI messages we inject the no internet error to start with.
			message += sNoInternetError;
			message += "\n\n";
		}
		message += e.getClass().getName();
		message += ": ";
		message += e.getLocalizedMessage();
		message += "\n";
		message += classname;
		message += "::";
		message += methodname;
		message += "(";
		for (int i = 0; i < parameter.length; i++) {
			message += parameter[i];
			if (i != parameter.length - 1) {
				message += ",";
			}
		}
		message += ")\n";
		mLastError = new SpannedString(message);
		AnaliticsWrapper.caughtExceptionHandeler(e,classname,methodname, parameter);
		Logger.warn(message, e);
	}

	/**
	 * This will create and populate an bogus input file with the first list url encoded followed by
	 * the key_values pairs of the second list with the file contents url encoded as the value.
	 *
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            to encode and add to the page.
	 * @param file_params
	 *            to unwrap into the page entity as url encoded text
	 * @param auth_plain
	 *            plain user:password to basic encode if non null.
	 * @return
	 */
	public HttpResponse PostEnbededFileData(String url, List<NameValuePair> params_postData, List<NameValuePair> file_params,
	        String auth_plain) {
		String file_path = "";
		BufferedReader in = null;
		BufferedOutputStream bos = null;
		String line = null;
		try {
			File f = IpBikeApplication.GetNewTempFile(".txt", "entity_file");
			HttpPost post = new HttpPost(url);
			FileOutputStream fout = new FileOutputStream(f);
			bos = new BufferedOutputStream(fout, 8 * 1024);

			HttpEntity postEntity = null;
			String uefData = URLEncodedUtils.format(params_postData, "UTF-8");
			bos.write(uefData.getBytes());

			for (NameValuePair file_param : file_params) {
				String key = file_param.getName();
				key = encode(key, "UTF-8");
				file_path = file_param.getValue();
				File source = new File(file_path);

				FileInputStream fin = new FileInputStream(source);
				in = new BufferedReader(new InputStreamReader(fin), 8 * 1024);
				bos.write("&".getBytes());
				bos.write(key.getBytes());
				bos.write("=".getBytes());
				boolean done = false;
				line = null;
				while (!done) {
					try {
						line = in.readLine();
						if (line == null) {
							done = true;
						} else {
							bos.write(encode(line + "\n", "UTF-8").getBytes());
						}
					} catch (EOFException e) {
						done = true;
					}
				}
				in.close();
			}
			bos.close();

			Logger.debug("PostEnbededFileData Url :{}", url);

			// create a file entity
			postEntity = new FileEntity(f, "text/html");

			post.setEntity(postEntity);

			// compute the auth
	        if (auth_plain != null) {
	            post.addHeader("Authorization", "Basic " + Base64.encodeToString(auth_plain.getBytes(),
	                    2));
	        }
			return mDefaultClient.execute(post);
		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostEnbededFileData", "url :"+url, "file_path :" + file_path);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostEnbededFileData", "url :"+url, "file_path :" + file_path);
		} finally {
			closeQuietly(in);
			closeQuietly(bos);
		}
		return null;
	}

	/**
	 * This will create and populate an bogus input file as a json object, with the first list written
	 * as members with their raw values and the second list as members holding the base64 encoded
	 * file data.
	 *
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            to add to the page.
	 * @param file_params
	 *            to unwrap into the page entity as base64 encoded text
	 * @param auth_plain
	 *            string content of the Authentication field if non null and not empty.
	 * @return
	 */
	public HttpResponse PostJsonEnbededFileData(String url, List<NameValuePair> params_postData, List<NameValuePair> file_params,
	        String auth_plain) {
		String file_path = "";
		try {
			File f = IpBikeApplication.GetNewTempFile(".txt", "entity_file");
			HttpPost post = new HttpPost(url);
			FileOutputStream fout = new FileOutputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(fout, 8 * 1024);

			bos.write("{\n".getBytes("UTF-8") );
			//write params
			for ( NameValuePair param : params_postData) {
		         bos.write( ("  \"" + param.getName() + "\": " + param.getValue() + ",\n").getBytes("UTF-8"));
	         }

			//write files
			byte[] buffer = new byte[BASE64_BUFFER_SIZE];
			boolean firstFile = true;
			for (NameValuePair file_param : file_params) {
				if (!firstFile) {
					bos.write(",\n".getBytes("UTF-8"));
				}
				firstFile = false;
				bos.write( ("  \"" + file_param.getName() + "\": \"").getBytes("UTF-8"));
				file_path = file_param.getValue();
				File source = new File(file_path);
				FileInputStream fis = new FileInputStream(source);

				boolean done = false;
				while (!done) {
					int loaded = 0;
					try {
						loaded = fis.read(buffer, 0, BASE64_BUFFER_SIZE);
					} catch (EOFException e) {
						done = true;
					}
					bos.write(Base64.encode(buffer, 0, loaded, Base64.NO_WRAP));
					// a short read means the end of the file
					if (loaded < BASE64_BUFFER_SIZE) {
						done = true;
					}
				}
				fis.close();
				bos.write("\"\n".getBytes("UTF-8"));
			}
			bos.write("}\n".getBytes("UTF-8"));
			bos.close();

			Logger.debug("PostJsonEnbededFileData Url :{}", url);

			// create a file entity
			FileEntity entity = new FileEntity(f, "application/json");

			// compute the auth
			if ((auth_plain != null) && (auth_plain.length() > 0)) {
				post.addHeader("Authorization", auth_plain);
			}

			post.setEntity(entity);

			// finally exec it
			return mDefaultClient.execute(post);

		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostJsonEnbededFileData", "url :"+url, "file_path :" + file_path);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostJsonEnbededFileData", "url :"+url, "file_path :" + file_path);
		}
		return null;
	}

	/**
	 * This will create and populate an bogus input file with the first list as "name = value" lines
	 * followed by the key_values pairs of the second list with the plain file contents as the value.
	 *
	 * @param url
	 *            where to get it
	 * @param params_postData
	 *            to add to the page.
	 * @param file_params
	 *            to unwrap into the page entity as plain text
	 * @param auth_plain
	 *            plain user:password to basic encode if non null.
	 * @return
	 */
	public HttpResponse PostSimpleFileData(String url, List<NameValuePair> params_postData, List<NameValuePair> file_params,
	        String auth_plain) {
		String file_path = "";
		BufferedReader in = null;
		String line = null;
		try {
			File f = IpBikeApplication.GetNewTempFile(".txt", "entity_file");
			HttpPost post = new HttpPost(url);
			FileOutputStream fout = new FileOutputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(fout, 8 * 1024);
			HttpEntity postEntity = null;

			for ( NameValuePair param : params_postData) {
                bos.write(param.getName().getBytes());
                bos.write(" = ".getBytes());
                bos.write(param.getValue().getBytes());
                bos.write("\n".getBytes());
	         }


			for (NameValuePair file_param : file_params) {
				file_path = file_param.getValue();
				File source = new File(file_path);

				FileInputStream fin = new FileInputStream(source);
				in = new BufferedReader(new InputStreamReader(fin), 8 * 1024);
				bos.write(file_param.getName().getBytes());
				bos.write("= ".getBytes());
				boolean done = false;
				line = null;
				while (!done) {
					try {
						line = in.readLine();
						if (line == null) {
							done = true;
						} else {
							bos.write((line + "\n").getBytes());
						}
					} catch (EOFException e) {
						done = true;
					}
				}
				in.close();
			}
			bos.close();

			Logger.debug("PostSimpleFileData Url :{}", url);

			// create a file entity
			postEntity = new FileEntity(f, "text/html");

			post.setEntity(postEntity);

			// compute the auth
	        if (auth_plain != null) {
	            post.addHeader("Authorization", "Basic " + Base64.encodeToString(auth_plain.getBytes(),
	                    2));
	        }
			return mDefaultClient.execute(post);
		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostEnbededFileData", "url :"+url, "file_path :" + file_path);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostEnbededFileData", "url :"+url, "file_path :" + file_path);
		}
		return null;
	}

	/**
	 * This will create and populate an bogus input file as a soap 1.2 envelope, with the first list
	 * written as elements and the second list as elements holding the base64 encoded file data.
	 *
	 * @param url
	 *            where to get it
	 * @param soap_params_postData
	 *            to add to the page as Soap key = value pairs.
	 * @param soap_file_params
	 *            to unwrap into the page entity as base64 encoded text
	 * @return
	 */
	public HttpResponse PostSoapEnbededBase64FileData(String url, String method_name,
			String schema, List<NameValuePair> soap_params_postData, List<NameValuePair> soap_file_params) {

		String file_path = "";

		// Use existing filespace to reduce allocs
		byte[] buffer = new byte[BASE64_BUFFER_SIZE];

		try {
			File f = IpBikeApplication.GetNewTempFile(".txt", "entity_file");
			HttpPost ulp = new HttpPost(url);
			FileOutputStream fout = new FileOutputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(fout, 8 * 1024);

			bos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n".getBytes("UTF-8") );
			bos.write("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n".getBytes("UTF-8") );
			bos.write("<soap12:Body>\n".getBytes("UTF-8") );
			bos.write(("<" + method_name + " xmlns=\"" + schema + "\">\n").getBytes("UTF-8") );

			//write params
			for ( NameValuePair param : soap_params_postData) {
		         bos.write( ("<" + param.getName() + ">" + TextUtils.htmlEncode(param.getValue()) + "</" + param.getName() + ">\n").getBytes("UTF-8"));
	         }

			for (NameValuePair file_param : soap_file_params) {
				bos.write( ("<" + file_param.getName() + ">\n").getBytes("UTF-8"));
				file_path = file_param.getValue();
				File source = new File(file_path);
				FileInputStream fis = new FileInputStream(source);

				boolean done = false;
				while (!done) {
					int loaded = 0;
					try {
						loaded = fis.read(buffer, 0, BASE64_BUFFER_SIZE);
					} catch (EOFException e) {
						done = true;
					}
					bos.write(Base64.encode(buffer, 0, loaded, 0));
					// a short read means the end of the file
					if (loaded < BASE64_BUFFER_SIZE) {
						done = true;
					}
				}
				fis.close();
				bos.write( ("\n</" + file_param.getName() + ">\n").getBytes("UTF-8"));
			}

			bos.write( ("</" + method_name + ">\n").getBytes("UTF-8") );
			bos.write("</soap12:Body>\n".getBytes("UTF-8") );
			bos.write("</soap12:Envelope>\n".getBytes("UTF-8") );
			bos.close();

			Logger.debug("PostSoapEnbededBase64FileData Url :{}", url);

			// create a file entity
			HttpEntity entity = new FileEntity(f, "application/soap+xml");

			ulp.setEntity(entity);

			// finally exec it
			HttpResponse response = mDefaultClient.execute(ulp);
			f.delete();
			return response;

		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostSoapEnbededBase64FileData", "url :"+url, "file_path :" + file_path);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostSoapEnbededBase64FileData", "url :"+url, "file_path :" + file_path);
		}
		return null;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Logger.warn("close failed", e);
			}
		}
	}

    public static String encode(final String content, final String charset) {
        try {
            return URLEncoder.encode(content, charset != null ? charset : HTTP.DEFAULT_CONTENT_CHARSET);
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    public static String decode(final String content, final String charset) {
        try {
            return URLDecoder.decode(content, charset != null ? charset : HTTP.DEFAULT_CONTENT_CHARSET);
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

	public HttpResponse PostMultipartData(String url,List<NameValuePair> params_postData, List<NameValuePair> file_params, String mime_type,String params_postData2) {
		String file_path = "";
        ProgressMultipartEntity mpe = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,new ProgressMultipartEntity.ProgressListener() {

			@Override
			public void transferred(long num) {
				// Not interested in those at this time
			}
		});

	     try {
			 ListIterator<NameValuePair> li = params_postData.listIterator();
			 while (li.hasNext()) {
				 NameValuePair param = li.next();
				 StringBody part = new StringBody(param.getValue());
				 mpe.addPart(param.getName(), part);
				 Logger.trace("Parameter debug. {} :{}",param.getName(),param.getValue());
			 }

			 li = file_params.listIterator();
			 while (li.hasNext()) {
	                 NameValuePair param = li.next();
	                 Logger.info("Upload file :{}", param.getValue());
	                 file_path = param.getValue();
	                 File source = new File(file_path);
	                 FileBody fb;
	         			if (mime_type.length() == 0) {
	                	 fb = new FileBody(source);
	         				Logger.info("Upload file no type");
	         			} else {
	         				Logger.info("Upload file_type :{}", mime_type);
	        	             fb = new FileBody(source , mime_type);
	         			}
	        	      mpe.addPart(param.getName(), fb);
	             }
		} catch (UnsupportedEncodingException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostMultipartData", "url :"+url, "file_path :" + file_path);
		}
		try {
			HttpPost post = new HttpPost(url);
			Logger.debug("PostData Url :{}", url);

			Logger.debug("PostMultipartData :{}", mpe.toString());
			post.setEntity(mpe);
			if ((params_postData2 != null) && (params_postData2.length() > 0)) {
					post.addHeader("Authorization", params_postData2);
			}
			return mDefaultClient.execute(post);
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostMultipartData", "url :"+url, "file_path :" + file_path);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostMultipartData", "url :"+url, "file_path :" + file_path);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostMultipartData", "url :"+url, "file_path :" + file_path);
		}
		return null;
	}


	public HttpResponse getPage(String url) {
		HttpGet get = null;
		try {
			get = new HttpGet(url);
			Logger.trace("getPage Url :{}", url);
			return mDefaultClient.execute(get);

		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","getPage", "url :"+url);
		} catch (IllegalArgumentException e) {
			generateExceptionErrorMessage(e, "HttpHelper","getPage","url :" +url);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","getPage", "url :"+url);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","getPage", "url :" + url);
		}
		return null;
	}

	/**
	 * This will GET the page with the Accept and Authorization headers if provided.
	 *
	 * @param url
	 *            where to get it
	 * @param accepttypes
	 *            the content of the accept header if any.
	 * @param authField
	 *            string content of the Authorization field if non null.
	 * @return
	 */
	public HttpResponse getPage(String url, String accepttypes, String authField) {
		try {
			HttpGet get = new HttpGet(url);
			if (accepttypes != null) {
				get.addHeader("Accept", accepttypes);
			}
			if (authField != null) {
				get.addHeader("Authorization", authField);
			}
			Logger.trace("getPage Url :{}", url);
			return mDefaultClient.execute(get);

		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e, "HttpHelper","getPage", "url :" + url);
		} catch (IllegalArgumentException e) {
			generateExceptionErrorMessage(e, "HttpHelper","getPage", "url :" + url);
		} catch (IOException e) {
			generateExceptionErrorMessage(e, "HttpHelper","getPage", "url :" + url);
		} catch (Exception e) {
			generateExceptionErrorMessage(e, "HttpHelper","getPage", "url :" + url);
		}
		return null;
	}

	public String getPageFromResponse(HttpResponse response) {
		String page = null;
		if (response != null) {

			// Better handle gzip
			Header contentEncoding = null;
			boolean isgzip = false;
			if (response.containsHeader(HTTP.CONTENT_ENCODING)) {
				contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
				isgzip = "gzip".equals(contentEncoding.getValue());
				Logger.debug("getPageFromResponse is {} :{} is gzip :{}", HTTP.CONTENT_ENCODING, contentEncoding.getValue(), isgzip);
			}
			BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();
			if (entity != null) {
				try {
					page = toString(entity,null,isgzip);
				} catch (ParseException e) {
					generateExceptionErrorMessage(e,"HttpHelper","getPageFromResponse", "dummy :");
				} catch (IOException e) {
					generateExceptionErrorMessage(e,"HttpHelper","getPageFromResponse", "dummy :");
				} catch (IllegalStateException e) {
					generateExceptionErrorMessage(e,"HttpHelper","getPageFromResponse", "dummy :");
				}
			}
		}
		return page;
	}

	/**
	 * try and all ways consume the input stream so that the client can re-use
	 * the connection.
	 *
	 * @param response
	 *            the http response we just got
	 */
	public void TidyResponse(HttpResponse response) {
		BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Logger.warn("TidyResponse error ", e);
				AnaliticsWrapper.caughtExceptionHandeler(e,"HttpHelper","TidyResponse", "dummy :");
			}
		}
	}

	/**
	 * Check for a good http response. It will do a redirect check in this is to
	 * usefull but this might leave a resoponse to tidy up. So a fail should
	 * always be follow by a tidy to be on the safe side.
	 *
	 * @param error
	 *            description of the response query
	 * @param response
	 *            the http response we just got
	 * @param doRedirect
	 *            set true to issue a redirect if needed on the first call.
	 * @return true for 200, 201, 202 and 204, and for 302 or 303 when no redirect is asked for,
	 *         otherwise the result of the redirect or false.
	 */
	public boolean CheckResponseError(String error, HttpResponse response,
			boolean doRedirect) {
		if (response != null) {
			Logger.info("CheckResponseError '{}' statusCode :{}", error, response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				return true;
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED) {
				return true;
			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				return true;
			} else if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
					|| (response.getStatusLine().getStatusCode() == HttpStatus.SC_SEE_OTHER)) {
				dumpResponse(error + " strange response ",response,false);
				if (doRedirect) {
					Header loc = response.getFirstHeader("Location");
					String moved_to = loc != null ? loc.getValue() : null;

					if ((moved_to != null)
							&& ((moved_to.contains("http:")) || (moved_to.contains("https:")))) {
						Logger.info("doing redirect for {}", moved_to);
						// now we follow the link and recheck
						response = getPage(moved_to);

						// do all the same fails checks again
						return CheckResponseError(error, response, false);

					} else {

						return false;
					}
				}
				return true;
			} else {
				dumpResponse(error + " bad response ",response,true);
				// its gone bad to record this in analytics.
				AnaliticsWrapper.genericError("HttpHelper","CheckResponseError ", "Code :" + response.getStatusLine().getStatusCode(),
                        "line :" + response.getStatusLine().toString(), "error :" + error,
						"doRedirect :" +doRedirect,
						"mLastError :" + mLastError
						);

				return false;
			}
		}
		Logger.error("{} null responce", error);
		AnaliticsWrapper.unexpectedNullHandeler("HttpHelper","responce","CheckResponseError", "error :" + error, "doRedirect :" +doRedirect);
		return false;
	}

	public static void dumpParams(List<NameValuePair> params_postData, String pre) {
		ListIterator<NameValuePair> li = params_postData.listIterator();
		while (li.hasNext()) {
			NameValuePair param = li.next();
			Logger.debug("{} - {}:{}", pre, param.getName(),param.getValue());
		}
	}

	public static void dumpParamsInfo(List<NameValuePair> params_postData, String pre) {
		ListIterator<NameValuePair> li = params_postData.listIterator();
		while (li.hasNext()) {
			NameValuePair param = li.next();
			Logger.info("{} - {}:{}", pre, param.getName(),param.getValue());
		}
	}

	public void dumpHeaders(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				Logger.debug("Header :{} n :{} v :{}", i,
						headers[i].getName(), headers[i].getValue());
			}
		}
	}

	public void dumpInfoHeaders(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				Logger.info("Header :{} n :{} v :{}", i,
						headers[i].getName(), headers[i].getValue());
			}
		}
	}

	public void dumpResponse(final String title, final HttpResponse response, boolean keepalert) {
		BasicManagedEntity entity;
		try {
			Logger.info("{}{}",title, response.getStatusLine().toString());
			dumpHeaders(response);
			entity = (BasicManagedEntity) response.getEntity();
		} catch (Exception e) {
			Logger.warn("Exception in dumpResponse :{}" , title, e);
			entity = null;
		}

		if (entity != null) {
			try{
				String html = EntityUtils.toString(entity);
				Logger.info("entity {}", html);
				if (keepalert == true) {
					// we might have a html error page
					if (html.startsWith("null") == true ) {
						html = "";
					}
					mLastError = new SpannedString(Html.fromHtml(html));
				}
			} catch (ParseException e) {
			} catch (IOException e) {
			} catch (IllegalStateException e) {
			}
			try {
				entity.consumeContent();
			} catch (IOException e) {

			}
		}

	}


	public CookieStore getCookieStore() {
		return ((AbstractHttpClient) mDefaultClient).getCookieStore();
	}

	/**
	 * This will PATCH the data with the given headers.
	 *
	 * @param url
	 *            of the web service.
	 * @param data
	 *            the string data to encode and send.
	 * @param type
	 *            the content of the Content-type field if non null.
	 * @param accept
	 *            the content of the Accept field if non null.
	 * @param auth_plain
	 *            the content of the Authentication field if non null.
	 * @return the response from the service.
	 */
	public HttpResponse PatchData(String url,String data, String type,String accept,String auth_plain) {
		HttpResponse response = null;
		try {
			HttpPatch ulp = new HttpPatch(url);

			Logger.debug("PatchData String Url :{}", url);
			Logger.trace("PatchData String body :" + data);

			ulp.setEntity(new StringEntity(data, "UTF-8"));

			// set the headers
			if (type != null) {
				ulp.addHeader("Content-type", type);
			}
			if (accept != null) {
				ulp.addHeader("Accept", accept);
			}
			// compute the auth
			if (auth_plain != null) {
				ulp.addHeader("Authorization", auth_plain);
			}

			// finally exec it
			Logger.trace("About to patch");
			response = mDefaultClient.execute(ulp);
			Logger.debug("Done patch content length :{}", response.getEntity() != null ? response.getEntity().getContentLength() : -1);
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PatchData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (SSLException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PatchData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PatchData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","PatchData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		}
		return response;
	}

	/**
	 * This will PATCH the entity is ok just like a POST.
	 *
	 * @param url where to get it
	 * @param f the file in question.
	 * @param type the content of the Content-type field if non null.
	 * @param accept the content of the Accept field if non null.
	 * @param auth the content of the authentication field if non null.
	 * @return the response we got
	 */
	public HttpResponse PatchFileData(String url, File f, String type, String accept, String auth) {
		return PatchFileData(url,f,type,accept,auth,false);
	}

	/**
	 * This will PATCH the file with the Authorization header if auth is not null.
	 *
	 * @param url where to get it
	 * @param f the file in question.
	 * @param type the content of the Content-type field if non null.
	 * @param accept the content of the Accept field if non null.
	 * @param auth the content of the authentication field if non null.
	 * @param isgzipped true if the entity data is gzipped
	 * @return the response we got
	 */
	public HttpResponse PatchFileData(String url, File f, String type, String accept, String auth, boolean isgzipped) {
		HttpResponse response = null;
		try {
			HttpPatch ulp = new HttpPatch(url);

			if (accept != null) {
				ulp.addHeader("Accept", accept);
			}
			if (type != null) {
				ulp.addHeader("Content-type", type);
			}
			if (isgzipped) {
				ulp.addHeader("Content-Encoding", "gzip");
			}
			if (auth != null) {
				ulp.addHeader("Authorization", auth);
			}
			// create a file entity
			Logger.trace("postFileData Url :{}", url);
			HttpEntity entity = new FileEntity(f, type);

			ulp.setEntity(entity);

			// finally exec it
			Logger.trace("About to patch");
			response = mDefaultClient.execute(ulp);
			Logger.trace("Done patch");

		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PatchFileData", "url :"+url, "file_path :" + f.getPath());
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PatchFileData", "url :"+url, "file_path :" + f.getPath());
		}
		return response;
	}

	/**
	 * This will PUT the data with the given headers.
	 *
	 * @param url
	 *            where to get it
	 * @param data
	 *            to encode and add to the page.
	 * @param type
	 *            the content of the Content-type field.
	 * @param accept
	 *            the content of the Accept field.
	 * @param auth_plain
	 *            the content of the Authorization field if non null.
	 * @return
	 */
	public HttpResponse PutData(String url,String data, String type,String accept,String auth_plain) {
		try {
			HttpPut put = new HttpPut(url);

			Logger.debug("PutData String Url :{}", url);

			put.setEntity(new StringEntity(data,"UTF-8"));

			// set the headers
			put.addHeader("Content-type",type);

			put.addHeader("Accept", accept);
			// compute the auth
	        if (auth_plain != null) {
	        	put.addHeader("Authorization", auth_plain);
	        }

			return mDefaultClient.execute(put);
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PutData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (SSLException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PutData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PutData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","PutData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		}
		return null;
	}

	/**
	 * This will POST the data with the given headers and no Authorization header.
	 *
	 * @param url
	 *            where to get it
	 * @param data
	 *            to encode and add to the page.
	 * @param type
	 *            the content of the Content-type field if non null.
	 * @param accept
	 *            the content of the Accept field if non null.
	 * @return
	 */
	public HttpResponse PostData(String url,String data, String type,String accept) {
		return PostData(url,data,type,accept,null);
	}

	/**
	 * This will POST the data with the given headers.
	 *
	 * @param url
	 *            where to get it
	 * @param data
	 *            to encode and add to the page.
	 * @param auth_plain the content of the Authorization field if non null.
	 * @return
	 */
	public HttpResponse PostData(String url, String data, String type, String accept, String auth_plain) {
		HttpResponse response = null;
		try {
			HttpPost post = new HttpPost(url);
			if (!url.contains("password")) {
				Logger.debug("PostData String Url :{}", url);
			}
			
			if (!data.contains("password")) {
				Logger.trace("PostData String body :" + data);
			}

			post.setEntity(new StringEntity(data, "UTF-8"));

			// set the headers
			if (type != null) {
				post.addHeader("Content-type", type);
			}

			if (accept != null) {
				post.addHeader("Accept", accept);
			}
			// compute the auth
	        if (auth_plain != null) {
	        	post.addHeader("Authorization", auth_plain);
			}

			response = mDefaultClient.execute(post);
			Logger.trace("PostData looking ok");
		} catch (ClientProtocolException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (SSLException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		} catch (Exception e) {
			generateExceptionErrorMessage(e,"HttpHelper","PostData String", "url :"+url, "Content-type :"+type, "Accept :"+accept);
		}
		return response;
	}

	/**
	 * This will POST the entity is ok.
	 *
	 * @param url
	 *            where to get it
	 * @param type
	 *            the content type of the file entity.
	 * @param f
	 *            the file in question.
	 * @param accept
	 *            the content of the Accept field if non null.
	 * @return
	 */
	public HttpResponse PostFileData(String url,String type, File f, String accept) {
		try {
			HttpPost post = new HttpPost(url);

			if (accept != null) {
				post.addHeader("Accept", accept);
			}
			// create a file entity
			Logger.trace("postFileData Url :{}", url);
			post.setEntity(new FileEntity(f, type));

			return mDefaultClient.execute(post);
		} catch (FileNotFoundException e) {
			generateExceptionErrorMessage(e,"HttpHelper","postFileData", "url :"+url, "file_path :" + f.getPath());
		} catch (IOException e) {
			generateExceptionErrorMessage(e,"HttpHelper","postFileData", "url :"+url, "file_path :" + f.getPath());
		}
		return null;
	}

	/**
	 * This return true iff there is a connected network.
	 *
	 * @param context
	 *            the context that your calling from.
	 * @return true iff there is a connnection up.
	 */
	public static boolean haveInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo[] networks = cm.getAllNetworkInfo();
			if (networks != null) {
				for (int i = 0; i < networks.length; i++) {
					if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Returns the lower case hex SHA-256 digest of the UTF-8 bytes of the string.
     *
     * @param password
     * @return
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public String computeHashSha256(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        final byte[] input = digest.digest(password.getBytes("UTF-8"));
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            hexString.append(Integer.toString((input[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    public static String toString(final HttpEntity entity, final String defaultCharset, boolean isgzip) throws IOException, ParseException {
        if (entity == null) {
          throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (isgzip) {
        	instream = new GZIPInputStream(instream);
        }
        if (instream == null) {
            return null;
        }
        if (entity.getContentLength() > Integer.MAX_VALUE) {
          throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = EntityUtils.getContentCharSet(entity);
        if (charset == null) {
            charset = defaultCharset;
        }
        if (charset == null) {
            charset = HTTP.ISO_8859_1;
         }

        Reader reader = new InputStreamReader(instream, charset);
        int l = (int)entity.getContentLength();
        if (l < 0) {
            l = 4096;
          }
        CharArrayBuffer buffer = new CharArrayBuffer(l);
        Logger.debug("toString length {}",l);
        try {
            char[] tmp = new char[1024];
            int len;
            while((len = reader.read(tmp)) != -1) {
              buffer.append(tmp, 0, len);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

}
