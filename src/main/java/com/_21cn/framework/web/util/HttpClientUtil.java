/*
 * Static helpers that send HTTP GET and POST requests through one shared Commons HttpClient
 * connection manager. They either save a 200 response body to a file or return the body as text.
 * Every worker method first runs init if it has not run yet, then wraps the shared manager in a
 * new HttpClient. Overloads pass their arguments on to one worker per operation, and flat String
 * arrays are read as alternating name and value entries. Caught exceptions become false or an
 * empty string rather than being rethrown.
 */
package com._21cn.framework.web.util;

import com._21cn.framework.util.FileUtil;
import com._21cn.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class HttpClientUtil
{

	private static Logger log = Logger.getLogger(HttpClientUtil.class);
	/**
	 * Every HttpClient built here shares this pool, so the per-host and total connection limits
	 * hold across all callers and threads.
	 */
	private static MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
	/**
	 * Both timeouts are in milliseconds, and only init reads these four values.
	 */
	private static int connectionTimeOut = 20000;
	private static int socketTimeOut = 10000;
	private static int maxConnectionPerHost = 5;
	private static int maxTotalConnections = 40;

	/**
	 * Read without a lock by every worker method, so concurrent first calls may each run init,
	 * which only reapplies the same settings.
	 */
	private static boolean initialed = false;

	public static synchronized void init()
	{
		manager.getParams().setConnectionTimeout(connectionTimeOut);
		manager.getParams().setSoTimeout(socketTimeOut);
		manager.getParams().setDefaultMaxConnectionsPerHost(
				maxConnectionPerHost);
		manager.getParams().setMaxTotalConnections(maxTotalConnections);

		// 使用默认的重试处理器
		manager.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());

		initialed = true;
	}

	public static boolean saveGetResponse(String url, String saveFilePath)
	{
		return saveGetResponse(url, null, saveFilePath);
	}

	/**
	 * 调用GET方式访问url，并保存响应文件
	 */
	public static boolean saveGetResponse(String url, String[] headers,
			String saveFilePath)
	{
		// Lazy setup means no caller has to call init before the first request.
		if (!initialed) init();

		HttpClient client = new HttpClient(manager);

		GetMethod get = new GetMethod(url);

		get.setFollowRedirects(true);
		// The headers array must have an even length, as name, value, name, value; this loop runs
		// before the try block, so an index error here reaches the caller.
		if (headers != null && headers.length > 0)
			for (int i = 0; i < headers.length; i = i + 2)
				get.setRequestHeader(headers[i], headers[i + 1]);

		try
		{
			int statusCode = client.executeMethod(get);
			// The file is opened only on 200, so any other status leaves saveFilePath untouched
			// and returns false.
			if (statusCode == HttpStatus.SC_OK)
			{
				FileOutputStream fout = new FileOutputStream(saveFilePath);

				InputStream in = get.getResponseBodyAsStream();
				FileUtil.pipeTransform(in, fout);
				in.close();
				fout.close();
			}
			else
			{
				log.error("get failed: " + get.getStatusLine());
				return false;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("get failed: " + e);
			return false;
		}
		finally
		{
			// This hands the connection back to the shared pool on every path, including the early
			// returns; without it the per-host limit of 5 would soon block later calls.
			get.releaseConnection();
		}

		return true;
	}

	public static String getGetResponse(String url, String encode)
	{
		return getGetResponse(url, null, encode);
	}

	/**
	 * 调用GET方式访问url，并返回URL的响应内容
	 */
	public static String getGetResponse(String url, String[] headers,
			String encode)
	{
		if (!initialed) init();

		HttpClient client = new HttpClient(manager);

		GetMethod get = new GetMethod(url);

		get.setFollowRedirects(true);
		if (headers != null && headers.length > 0)
			for (int i = 0; i < headers.length; i = i + 2)
				get.setRequestHeader(headers[i], headers[i + 1]);
		String result = null;

		StringBuffer resultBuffer = new StringBuffer();

		try
		{
			int statusCode = client.executeMethod(get);
			// A non-200 status is only logged, and the error page body is still read and returned
			// below.
			if (statusCode != HttpStatus.SC_OK)
				log.error("get failed: " + get.getStatusLine());

			// The body is decoded with the charset that HttpClient reports for the response, which
			// is then passed to convertString as the source encoding.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					get.getResponseBodyAsStream(), get.getResponseCharSet()));
			String inputLine = null;

			// readLine strips CR and LF, and each line gets a single "\n" back, so "a\r\nb" comes
			// out as "a\nb\n".
			while ((inputLine = in.readLine()) != null)
				resultBuffer.append(inputLine).append("\n");
			in.close();

			result = resultBuffer.toString();

			// 对字符方式转换
			if (encode != null)
				result = convertString(result, get.getResponseCharSet(),
						encode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("get failed: " + e);
			// 异常情况，直接返回空
			result = "";
		}
		finally
		{
			get.releaseConnection();
		}

		return result;
	}

	public static boolean savePostResponse(String url, String saveFilePath)
	{
		return savePostResponse(url, null, saveFilePath);
	}

	public static boolean savePostResponse(String url, String[] paramters,
			String saveFilePath)
	{
		return savePostResponse(url, null, paramters, saveFilePath);
	}

	public static boolean savePostResponse(String url, String[] headers,
			String[] paramters, String saveFilePath)
	{
		NameValuePair[] pair = (NameValuePair[]) null;

		if (paramters != null && paramters.length > 0)
		{

			// Integer division drops an unpaired trailing entry; five parameters give two pairs,
			// and the fifth is ignored.
			pair = new NameValuePair[paramters.length / 2];

			for (int i = 0; i < pair.length; i++)
				pair[i] = new NameValuePair(paramters[2 * i],
						paramters[2 * i + 1]);
		}

		// A null pair array means no form body is set on the POST.
		return savePostResponse(url, headers, pair, saveFilePath);
	}

	public static boolean savePostResponse(String url, String[] headers,
			NameValuePair[] nameValuePair, String saveFilePath)
	{

		if (!initialed) init();

		HttpClient client = new HttpClient(manager);
		PostMethod post = new PostMethod(url);

		if (nameValuePair != null) post.setRequestBody(nameValuePair);

		// Redirects are not followed for POST; a 301 or 302 is caught below and treated as a
		// failure.
		post.setFollowRedirects(false);

		if (headers != null && headers.length > 0)
			for (int i = 0; i < headers.length; i = i + 2)
				post.setRequestHeader(headers[i], headers[i + 1]);

		try
		{
			int statusCode = client.executeMethod(post);

			// Only 301 and 302 are checked here, and their Location is just logged at debug level;
			// other 3xx codes fall through to the non-200 branch.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
			{

				// 从头中取出转向的地址
				Header locationHeader = post.getResponseHeader("location");

				String location = null;
				if (locationHeader != null)
				{
					location = locationHeader.getValue();
					log.debug("The page was redirected to:" + location);
					return false;
				}
				else
				{
					log.debug("Location field value is null.");
					return false;
				}
			}

			// Reached only when the status was not a redirect, so this branch writes the file for
			// a 200 response and nothing else.
			if (statusCode == HttpStatus.SC_OK)
			{

				FileOutputStream fout = new FileOutputStream(saveFilePath);

				InputStream in = post.getResponseBodyAsStream();
				FileUtil.pipeTransform(in, fout);
				in.close();
				fout.close();

			}
			else
			{
				log.error("Post failed: " + post.getStatusLine());
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("get failed: " + e);
			return false;
		}
		finally
		{
			post.releaseConnection();
		}

		return true;
	}

	public static String getPostResponse(String url, String encode)
	{
		return getPostResponse(url, null, encode);
	}

	public static String getPostResponse(String url, String[] paramters,
			String encode)
	{
		return getPostResponse(url, null, paramters, encode);
	}

	/**
	 * POST方法访问URL,并将返回内容转换(当两种编码不一致时)为相应编码字符串返回
	 */

	public static String getPostResponse(String url, String[] headers,
			String[] paramters, String encode)
	{

		NameValuePair[] pair = (NameValuePair[]) null;

		if (paramters != null && paramters.length > 0)
		{

			pair = new NameValuePair[paramters.length / 2];

			for (int i = 0; i < pair.length; i++)
				pair[i] = new NameValuePair(paramters[2 * i],
						paramters[2 * i + 1]);
		}

		return getPostResponse(url, headers, pair, encode);

	}

	public static String getPostResponse(String url, String[] headers,
			NameValuePair[] nameValuePair, String encode)
	{

		if (!initialed) init();

		HttpClient client = new HttpClient(manager);
		PostMethod post = new PostMethod(url);

		if (nameValuePair != null) post.setRequestBody(nameValuePair);

		post.setFollowRedirects(false);
		if (headers != null && headers.length > 0)
			for (int i = 0; i < headers.length; i = i + 2)
				post.setRequestHeader(headers[i], headers[i + 1]);

		String result = null;

		StringBuffer resultBuffer = new StringBuffer();

		try
		{
			int statusCode = client.executeMethod(post);

			// A redirect returns an empty string, so the result looks the same as an exception or
			// a failed conversion.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
			{

				// 从头中取出转向的地址
				Header locationHeader = post.getResponseHeader("location");

				String location = null;
				if (locationHeader != null)
				{
					location = locationHeader.getValue();
					log.debug("The page was redirected to:" + location);
					return "";
				}
				else
				{
					log.debug("Location field value is null.");
					return "";
				}
			}

			// As with GET, a non-200 body is still read and returned after logging.
			if (statusCode != HttpStatus.SC_OK)
				log.error("Post failed: " + post.getStatusLine());

			BufferedReader in = new BufferedReader(new InputStreamReader(
					post.getResponseBodyAsStream(), post.getResponseCharSet()));
			String inputLine = null;

			while ((inputLine = in.readLine()) != null)
				resultBuffer.append(inputLine).append("\n");
			in.close();

			result = resultBuffer.toString();

			// 对字符方式转换
			if (encode != null)
				result = convertString(result, post.getResponseCharSet(),
						encode);

		}
		catch (Exception e)
		{
			// The empty string returned here is also what a caller sees after a redirect.
			e.printStackTrace();
			// 异常情况，直接返回空
			result = "";

		}
		finally
		{
			post.releaseConnection();
		}

		return result;
	}

	/**
	 * This reinterprets bytes rather than transcoding text: the string is encoded back to bytes
	 * with srcEncode, and those bytes are decoded as destEncode. For example, if UTF-8 bytes were
	 * decoded as ISO-8859-1, getBytes("ISO-8859-1") restores the raw bytes, and decoding them as
	 * UTF-8 gives the intended text.
	 */
	private static String convertString(String src, String srcEncode,
			String destEncode)
	{
		// When either encoding is missing, no conversion is attempted.
		if (StringUtil.isEmpty(srcEncode) || StringUtil.isEmpty(destEncode))
			return src;

		// Names are compared ignoring case, so "utf-8" and "UTF-8" count as the same and the
		// source string is returned unchanged.
		if (!destEncode.equalsIgnoreCase(srcEncode))
		{
			String result = "";
			try
			{
				result = new String(src.getBytes(srcEncode), destEncode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				log.debug(e);
			}

			// If the conversion throws, for example on an unknown charset name, the result is an
			// empty string, not the original text.
			return result;
		}

		return src;
	}

}
