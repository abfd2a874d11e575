/*
 * Static helpers for string checks, dp-to-pixel conversion and URL encoding, plus parsers for two
 * text forms. getFunctionName and getArgs(String, Object) split one call string such as "name('a',
 * 1)" into its name and typed argument values. isBindDatasource accepts strings shaped like
 * {source.field}, and getDatasourceName, getBinderKey and getBinderValue pick the parts out of
 * such a string.
 */
package com.evnorex.smartbaby.util;

import com.evnorex.smartbaby.SmartBabyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
	//判断字符串是否为空
	public static boolean isEmpty(String str){
		return str == null || str.equals("");
	}
	//依据资源分辨率对尺寸进行转换
	public static int dip2px(int dip){
		float desity = SmartBabyApplication.getInstance().getDensity();
		// The added 0.5 rounds positive results to nearest before the cast: 3 dip at density 1.5
		// gives 4.5 + 0.5, which is 5.
		return (int)(dip*desity + 0.5f);
	}
	//比较字符串，忽略大小写
	public static boolean isSameIgnoreCase(String str1, String str2) {
		if (str1 == null) {
			// Two nulls count as equal; null against any string is unequal.
			return str2 == null;
		} else {
			return str1.equalsIgnoreCase(str2);
		}
	}
	//得到方法名称
	public static String getFunctionName(String str) {
		String functionName = str;
		// Returns the text before the first '(' trimmed; a string without '(' comes back unchanged
		// and untrimmed.
		int pos = str.indexOf("(");
		if (pos != -1) {
			functionName = str.substring(0, pos);
			functionName = functionName.trim();
		}
		return functionName;
	}
	public static Object[] getArgs(String str, Object thisObj) {
		String[] args;
		List<Object> listObj = new ArrayList<Object>();
		// The greedy group spans from the first '(' to the last ')', and the comma split cuts a
		// quoted argument containing a comma into separate tokens.
		Pattern p1 = Pattern.compile("\\((.*)\\)");
		Matcher matcher = p1.matcher(str);
		if (matcher.find()) {
			args = matcher.group(1).split(",");

			for (String s : args) {
				if (s.trim().equals("")) {
					continue;
				}
				// Tokens are trimmed, so a space after a comma is allowed, as in "f(1, 'a')".
				s = s.trim();
				// Tokens are typed in this order: quoted text becomes a String without its quotes,
				// "null" becomes null, then integer, then double; a token matching none of these
				// is dropped.
				if (s.startsWith("'") && s.endsWith("'")) {
					listObj.add(s.substring(1, s.length() - 1));
					continue;
				} else {
					if (s.equalsIgnoreCase("null")) {
						listObj.add(null);
						continue;
					}
					// There is no continue here, but "this" matches neither numeric pattern, so it
					// is added only once.
					if (s.equalsIgnoreCase("this")) {
						listObj.add(thisObj);
					}
					// A value beyond int range still matches the pattern and makes new Integer
					// throw NumberFormatException.
					if (isInteger(s)) {
						listObj.add(new Integer(s));
						continue;
					}
					if (isDouble(s)) {
						listObj.add(new Double(s));
						continue;
					}
				}
			}
		}
		return listObj.toArray();
	}

	public static boolean isInteger(String str) {
		// The digit part is '*', so an empty string or a lone sign also matches.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}

	public static boolean isDouble(String str) {
		// Any mix of dots and digits matches, so "1.2.3" passes as well.
		Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
		return pattern.matcher(str).matches();
	}
	
	public static String[] getArgs(String str){
		// Turns "a=1&b=2" into ["1","2"], reusing the split array; a part without '=' is kept
		// whole because indexOf gives -1 and start becomes 0.
		String[] split = str.split("&");
		int index = 0;
		int start = 0;
		for(String s:split){
			start = s.indexOf("=")+1;
			split[index] = s.substring(start, s.length());
			index++;
		}
		return split;
	}
	
	public static boolean stringToboolean(String str){
		return isSameIgnoreCase("true", str);
	}
	
	public static int stringToint(String str){
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw e;
		}
	}
	
	//判断是否是数据绑定
	public static boolean isBindDatasource(String attrValue){
		// "{user.name}" is accepted; getDatasourceName then returns "user" and getBinderValue
		// returns "name".
		return  (attrValue != null && attrValue.startsWith("{") && attrValue.endsWith("}") && attrValue.contains(".")); 
	}
	
	public static String getDatasourceName(String attrValue){
		int pos1 = attrValue.indexOf("{");
		int pos2 = attrValue.indexOf(".");
		if (pos2 != -1 && pos1 != -1) {
			return attrValue.subSequence(pos1 + 1, pos2).toString();
		}
		return "";
	}
	
	//编码
	public static String urlEncode(String str){
		String s="";
	    try {
			// Every JVM must support UTF-8, so the empty-string fallback is not reached in normal
			// runs; spaces encode as "+".
			s = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}
	
	//解码
	public static String urldecode(String str){
		String s="";
	    try {
			s= URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}
	
	public static String getBinderKey(String str){
		if(str == null){
			 return "";
		 } else { 
			 int start =  str.indexOf("{");
			 int end = str.indexOf("."); 
			 if(start != -1 && end !=-1){ 
				 return str.substring(start+1, end);
			 } 
		 }
		 return ""; 
	}
	
	public static String getBinderValue(String str){
		if(str == null){
			 return "";
		 } else { 
			 int start =  str.indexOf(".");
			 int end = str.indexOf("}"); 
			 if(start != -1 && end !=-1){ 
				 return str.substring(start+1, end);
			 } 
		 }
		 return ""; 
	}
}
