/*
 * Wraps a path as an IDataSource. getSource returns the constructor's path, and getFullName reads
 * the name of a freshly made fs.Item. The listing, size and read methods return null or zero for
 * any path.
 */
package com.syrafen.spboard;

import com.syrafen.spboard.fs.Item;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileSource implements IDataSource
{

	private String	prefix;
	private Item root;
	private String path;	/**  path pointed by this datasource */

	
	public FileSource( String path ) throws FileNotFoundException
	{
		this.path = path;
		root = new Item();
		
		Dbg.d( "init done" );
	}
	

	@Override
	public String getPrefix()
	{
		// Nothing in this class assigns prefix, so this returns null.
		return prefix;
	}

	@Override
	public String getFullName()
	{
		return root.getName();
	}

	@Override
	public List<String> getFiles( String path )
	{
		return null;
	}

	@Override
	public List<String> getFolders( String path )
	{
		return null;
	}

	@Override
	public int getFileSize( String path ) throws IOException
	{
		return 0;
	}

	@Override
	public int read( String path, byte[] buffer ) throws IOException
	{
		return 0;
	}

	@Override
	public String getSource()
	{
		return path;
	}

}
