package com.telnero.DashCommand;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one zip file, each entry named after the file's base name. A file given more
 * than once (in csv mode every slot holds the same path) goes in once.
 */
public class Compress
{
	private static final int BUFFER = 2048;

	private String[] m_files;
	private String m_zipFile;

	public Compress(String[] files, String zipFile)
	{
		m_files = files;
		m_zipFile = zipFile;
	}

	/**
	 * Errors are logged, not thrown; the caller then finds no zip file, or a partial one.
	 */
	public void zip()
	{
		HashSet<String> entryNames = new HashSet<String>();
		ZipOutputStream out = null;
		try
		{
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(m_zipFile)));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < m_files.length; i++)
			{
				String entryName = m_files[i].substring(m_files[i].lastIndexOf("/") + 1);
				if (entryNames.add(entryName) == false)
					continue;

				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(m_files[i]), BUFFER);
				try
				{
					out.putNextEntry(new ZipEntry(entryName));
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1)
					{
						out.write(data, 0, count);
					}
					out.closeEntry();
				}
				finally
				{
					origin.close();
				}
			}
		}
		catch (IOException e)
		{
			Log.e("PPE", "Compress: " + e);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					Log.e("PPE", "Compress: " + e);
				}
			}
		}
	}
}
