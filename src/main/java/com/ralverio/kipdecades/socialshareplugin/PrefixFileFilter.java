package com.ralverio.kipdecades.socialshareplugin;

import java.io.File;
import java.io.FileFilter;

/**
 * Used to filter the cache directory when deleting old files
 */
public class PrefixFileFilter implements FileFilter
{
	// Prefix string for the filter
	private String prefixString;
	
	/**
	 * Constructor
	 * @param zPrefixString The string that the file title beginning must match
	 */
	public PrefixFileFilter( String zPrefixString )
	{
		// Record the prefix to match
		this.prefixString = zPrefixString;
	}

	
	@Override
	public boolean accept( File zFile )
	{
		// Compares the bare file name, not the path, case-sensitively; directories whose names
		// match are accepted too.
		return zFile.getName().startsWith( prefixString );
	}
}
