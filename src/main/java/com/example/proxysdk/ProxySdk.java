/*
 * Builds network clients that use a proxy when one is given: a socket over a SOCKS proxy, and an
 * HttpURLConnection or Apache HttpClient over an HTTP proxy. Each of these three connects directly
 * when proxyHost is null or empty. FTP downloads go to Ftp.downFile, which always sets an HTTP
 * tunnel connector and has no direct path. Every method logs failures and returns null or false
 * instead of throwing, so callers must check the result.
 */
package com.example.proxysdk;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxySdk {

	private String TAG = "ProxySdk";
	private static ProxySdk instance = new ProxySdk();

	/**
	 * Returns the instance created when the class loads; the null branch would give every caller a
	 * new, unshared object.
	 */
	public static ProxySdk getInstance() {

		if (instance == null) {
			return new ProxySdk();
		} else {
			return instance;
		}
	}

	
	
	// 生成一个代理服务器的Socket
	public Socket getProxySocket(String ip, int port, String proxyHost,
			int proxyPort, int timeout) {

		Socket sock = null;

		try {

			// This Socket constructor connects at once and takes no timeout, so the timeout
			// argument applies only on the SOCKS path.
			if (proxyHost == null || proxyHost.equals("")) { // not use proxy

				sock = new Socket(ip, port);
				return sock;
			}

			Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
					proxyHost, proxyPort));

			// 创建与代理服务器相连的Socket对象
			sock = new Socket(proxy);

			// 连接到指定服务器的指定端口
			sock.connect(new InetSocketAddress(ip, port), timeout);

			Log.d(TAG, "getProxySocket sock = " + sock);

		} catch (Exception e) {
			Log.e(TAG, "error = " + e);
			sock = null;
		}

		return sock;
	}

	// 生成一个代理服务器的HttpUrlConnection
	public HttpURLConnection getProxyHttpUrlConnection(URL url,
			String proxyHost, int proxyPort) {

		try {

			HttpURLConnection conn;
			if (proxyHost == null || proxyHost.equals("")) { // not use proxy

				conn = (HttpURLConnection) url.openConnection();
				return conn;
			}

			InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);

			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

			// openConnection only builds the connection object; nothing is sent until the caller
			// connects or reads.
			conn = (HttpURLConnection) url.openConnection(proxy);

			Log.d(TAG, "conn = " + conn.toString());

			return conn;

		} catch (Exception e) {

			Log.e(TAG, "error = " + e);
			return null;
		}

	}

	// 生成一个代理服务器的HttpClient
	public HttpClient getProxyHttpClient(String proxyHost, int proxyPort) {

		try {

			HttpClient httpClient = new DefaultHttpClient();

			if (proxyHost != null && !proxyHost.equals("")) { // use proxy

				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxy);
			}

			Log.d(TAG, "httpClient = " + httpClient.toString());

			return httpClient;

		} catch (Exception e) {

			Log.e(TAG, "error = " + e);
			return null;
		}

	}
	
		
	// 通过ftp代理下载文件
	public boolean ftpProxy(String ip,int port,String proxyHost,int proxyPort,String user,String password,String path,String filename,String localPath){
		
		try {
			
			return Ftp.downFile(ip, port, proxyHost, proxyPort, user, password, path, filename, localPath);
		
			
		}catch(Exception e){

			Log.e(TAG, "error = " + e);
			return false;
		}
		
	}

}
