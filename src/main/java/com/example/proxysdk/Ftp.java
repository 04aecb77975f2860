package com.example.proxysdk;

import android.util.Log;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * All methods share this one static client, so the connector set by downFile stays on it and is
 * used by any later login call.
 */
public class Ftp {
	private static FTPClient ftpClient;

	static {
		ftpClient = new FTPClient();
	}

	/**
	 * login: Description 登录FTP
	 * 
	 * @param url
	 *            IP地址
	 * @param port
	 *            端口号
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @return 以参数要求，连接FTP;如果连接成功，返回true；否则返回false
	 */
	public static boolean login(String url, int port, String username,
			String password) {
		boolean ret = false;
		try {
			// A null url throws here; like every connect or login failure it is caught below and
			// reported as false rather than thrown.
			ftpClient.connect(url.trim(), port);
			ftpClient.login(username, password);
			ret = true;
		} catch (Exception e) {
			System.out.print(e);
		}
		return ret;
	}

	/**
	 * download: Description 下载远程FTP文件
	 * 
	 * @param ftpurl
	 *            远程地址
	 * @param port
	 *            端口
	 * @param proxyHost
	 *            代理ip
	 * @param proxyPort
	 *            代理端口
	 * @param ftpusername
	 *            远程地址用户名
	 * @param ftppassword
	 *            远程地址密码
	 * @param ftpfileDir
	 *            远程文件所在目录
	 * @param ftpfileName
	 *            远程地址文件名
	 * @param filePath
	 *            本地文件存放路径
	 * @return 以参数要求，连接FTP;如果连接成功，返回true 并下载文件到指定路径；否则返回false
	 */
	public static boolean downFile(String ftpurl, int port, String proxyHost,
			int proxyPort, String ftpusername, String ftppassword,
			String ftpfileDir, String ftpfileName, String filePath)
			throws IllegalStateException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException,
			FTPListParseException {
		// 创建http代理隧道连接器实例，参数是代理地址和端口。
		HTTPTunnelConnector connector = new HTTPTunnelConnector(proxyHost,
				proxyPort);

		// 设置FTPClient对象的连接器
		ftpClient.setConnector(connector);

		try {
			// The connector must be set before this call because login connects the shared client.
			// On refusal a connected client is dropped without sending QUIT.
			if (!login(ftpurl, port, ftpusername, ftppassword)) {
				if (ftpClient.isConnected()) {
					ftpClient.disconnect(false);
				}
				System.err.println("FTP server refused connection.");
				return false;
			}

			// 设置为二进制类型
			ftpClient.setType(FTPClient.TYPE_BINARY);

			// A missing directory raises FTPException to the caller; the finally block still
			// disconnects.
			ftpClient.changeDirectory(ftpfileDir);

			// 获得当前路径
			System.out.println(ftpClient.currentDirectory());

			// 获取远程服务器上文件
			FTPFile[] ff = ftpClient.list();

			// 判断要下载的文件是否存在，如果存在则下载文件到指定路径
			for (FTPFile f : ff) {
				// Names must match exactly, case included. If no entry matches, nothing is
				// downloaded and the method still returns true.
				if (f.getName().equals(ftpfileName)) {
					File folder = new File(filePath);
					if (!folder.exists()) {
						// mkdir creates only the last path element, so parent folders must already
						// exist.
						folder.mkdir();
					}
					File file = new File(filePath, f.getName());
					if (!file.exists()) {
						try {
							if (!file.createNewFile()) {
								Log.d("createNewFile ", "error");
							}
						} catch (Exception e) {
							Log.d("createNewFile ", "e = " + e);
						}
					}
					OutputStream out = new FileOutputStream(file);
					try {
						ftpClient.download(f.getName(), file);
					} finally {
						out.close();
					}
				}
			}
			return true;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit path, including FTP exceptions passed up to the caller.
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect(false);
				} catch (IOException e) {
				}
			}
		}

	}
}
