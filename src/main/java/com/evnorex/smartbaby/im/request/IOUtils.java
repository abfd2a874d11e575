/*
 * Reads a whole stream into a String line by line, appending \n after every line including the
 * last, then closes both the reader and the stream.
 */
package com.evnorex.smartbaby.im.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
	/**
	 * 通过给定的输入流获取一个String类型的字符串
	 * @param in 输入流
	 * @throws IOException
	 */
	public static String getString(InputStream in) throws IOException
	{
		StringBuffer stringBuf = new StringBuffer();
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));
		
		String str;
		while((str = bufferReader.readLine()) != null)
		{
			// Every line ending becomes \n, so a\r\nb reads as a\nb\n, and an empty stream yields
			// an empty string.
			stringBuf.append(str + "\n");
		}
		
		bufferReader.close();
		in.close(); //释放资源
		
		return stringBuf.toString();
	}
}
