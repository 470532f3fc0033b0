package com.obtazo.swiftlink.mirror.util;

import com.obtazo.swiftlink.mirror.core.ReportType;

import org.apache.log4j.Logger;

public class ReportManager {
	private static ReportManager Instance;
	private Logger Log4j;

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private ReportManager()
	{
		this.Log4j=Logger.getLogger(ReportManager.class);
	}
	
	public static ReportManager getInstance(){
		if(Instance == null)  
        {  
			synchronized (ReportManager.class) {
				// Rechecked inside the lock so two threads that both passed the first check don't
				// each construct one.
				if(Instance == null)  
		        {  
		        	Instance = new ReportManager();  
		        }
			}
        }
		return Instance;
	}
	
	public void Add(String message,ReportType type){
		
	}
}
