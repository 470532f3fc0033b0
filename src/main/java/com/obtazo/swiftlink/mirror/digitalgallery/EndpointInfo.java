/*
 * Holds a host, port and timeout that are read from or written as a colon-separated
 * host:port:timeout string, with port 0 and timeout 3 as defaults.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class EndpointInfo {

	private String host;
	private int port;
	private int timeout;

	/**
	 * Needs exactly three segments: "cam:8080:5" gives cam, 8080 and 5, while "cam:8080" gives
	 * null. A non-number stops parsing and leaves port 0, timeout 3, or both.
	 */
	public static EndpointInfo parse(String extra) {

		String[] segs = extra.split(":");
		if (segs.length == 3) {
			int port = 0, timeout = 3;
			try {
				port = Integer.parseInt(segs[1]);
				timeout = Integer.parseInt(segs[2]);
			} catch (Exception e) {
			}

			EndpointInfo target = new EndpointInfo();
			target.setHost(segs[0]);
			target.setPort(port);
			target.setTimeout(timeout);
			return target;
		}
		return null;
	}

	public static EndpointInfo ofHost(String host) {
		EndpointInfo target = new EndpointInfo();
		target.setHost(host);
		target.setPort(0);
		target.setTimeout(3);
		return target;
	}

	public String getHost() {
		return host;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getPort() {
		return port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		// Produces the same form that parse reads.
		return host + ":" + port + ":" + timeout;
	}
}
