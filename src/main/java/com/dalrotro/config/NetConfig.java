/*
 * Mutable static hosts and ports for the servers. The setters change only the media host, server
 * port and client port at runtime.
 */
package com.dalrotro.config;

public class NetConfig {
	
	public static String LOCATIONSERVER_HOST = "203.0.113.10";
	public static String MEDIASERVER_HOST = "203.0.113.10";
	public static String CHATSERVER_HOST = "203.0.113.10";
	
	public static int TCP_MEDIASERVER_PORT = 10000;
	public static int TCP_CHATSERVER_PORT = 10002;
	public static int TCP_LOCATIONSERVER_PORT = 10001;
	public static int SERVER_PORT = 6868;
	public static int CLIENT_PORT = 5000;
	
	/**
	 * Only MEDIASERVER_HOST changes; the location and chat hosts keep their values.
	 */
	public static void setServerHost(String host){
		MEDIASERVER_HOST = host;
	}
	
	public static void setServerPort(int port){
		SERVER_PORT = port;
	}
	
	public static void setClientPort(int port){
		CLIENT_PORT = port;
	}
	

}
