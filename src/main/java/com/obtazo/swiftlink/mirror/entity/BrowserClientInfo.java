/*
 * Identifies a client by IP and port; the name is only a label and is ignored by equals and
 * hashCode.
 */
package com.obtazo.swiftlink.mirror.entity;

public class BrowserClientInfo {
	private String mIp;
	private String mName;
	private int mPort;

	@Override
	public boolean equals(Object obj){
		if (obj == null) return false;
		else if (!(obj instanceof BrowserClientInfo)) return false;
		BrowserClientInfo other = (BrowserClientInfo) obj;
		// Compare ip and port separately so that e.g. "10.0.0.1":18080 and "10.0.0.11":8080 differ
		boolean sameIp = mIp == null ? other.mIp == null : mIp.equals(other.mIp);
		return sameIp && mPort == other.mPort;
	}

	public String getIp() {
		return mIp;
	}
	public String getName() {
		return mName;
	}
	public int getPort() {
		return mPort;
	}

	@Override
	public int hashCode() {
		// Hashes the ip text joined with the port, so objects that are equal always hash alike,
		// and a null ip contributes "null". Joining can make different ip and port pairs collide,
		// and equals still tells them apart.
		return (mIp+mPort).hashCode();
	}

	public void setIp(String mIp) {
		this.mIp = mIp;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public void setPort(int mPort) {
		this.mPort = mPort;
	}

}
