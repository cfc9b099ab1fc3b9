package com.sylelor;

/**
 * SyleLor Build Configuration
 */

public class GSBuildConfig
{
	// Print debug information
	public static final boolean LOG_DEBUG				= false;
	/**
	 * These are compile-time constants, so code guarded by them is dropped when they are false.
	 */
	public static final boolean LOG_PURCHASE			= false;  
	public static final boolean IS_SWRVE_SANDBOX		= false;
	
    public GSBuildConfig() {}      
}
