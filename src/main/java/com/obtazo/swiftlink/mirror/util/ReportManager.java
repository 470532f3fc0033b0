/*
 * Gives callers one shared, lazily created ReportManager that holds a log4j logger named for this
 * class; getInstance returns it.
 */
package com.obtazo.swiftlink.mirror.util;

import com.obtazo.swiftlink.mirror.core.ReportType;

import org.apache.log4j.Logger;

public class ReportManager {
	private static ReportManager instance;
	private Logger logger;

	private ReportManager()
	{
		this.logger=Logger.getLogger(ReportManager.class);
	}
	
	public static ReportManager getInstance(){
		if(instance == null)  
        {  
			synchronized (ReportManager.class) {
				// Checked again under the class lock, so a thread that waited on the lock does not
				// create a second instance.
				if(instance == null)  
		        {  
		        	instance = new ReportManager();  
		        }
			}
        }
		return instance;
	}
	
	public void Add(String message,ReportType type){
		
	}
}
