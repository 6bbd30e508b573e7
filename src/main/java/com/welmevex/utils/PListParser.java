/*
 * Parses an XML property list from a stream into nested HashMap and ArrayList objects, exposing
 * the outermost container as root and the outcome as isValidPList. The constructor runs parse
 * immediately. parse walks pull-parser events while keeping a stack of open containers, and routes
 * every value through pushObjectToTopContainer. That method appends to a list on top of the stack,
 * or stores under the most recent key in a map. Any exception during parsing is printed and leaves
 * isValidPList false.
 */
package com.welmevex.utils;

import android.util.Base64;
import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

//plist解析器
public class PListParser {

	
	/**
	 * Tag names are matched with equalsIgnoreCase, so "DICT" and "dict" are treated the same.
	 */
	public class PListConstants {
		public static final String TAG_PLIST = "plist";
		public static final String TAG_DICT = "dict";
		public static final String TAG_KEY = "key";
		public static final String TAG_INTEGER = "integer";
		public static final String TAG_STRING = "string";
		public static final String TAG_BOOL_FALSE = "false";
		public static final String TAG_BOOL_TRUE = "true";
		public static final String TAG_DATA = "data";
		public static final String TAG_DATE = "date";
		public static final String TAG_REAL = "real";
		public static final String TAG_PLIST_ARRAY = "array";
	}
	
	public class PListInvalidException extends Exception {
		private static final long serialVersionUID = 1L;

		public PListInvalidException(String err) {
			super(err);
		}
	}
	
	//是否合法plist
	public Boolean isValidPList = false;
	
	//根容器
	public Object root = null;
	
	//堆栈
	Stack<Object> stack = null;
	
	
	/**
	 * Parsing happens inside the constructor, so callers check isValidPList and root right after
	 * construction.
	 */
	public PListParser(InputStream input) {
		parse(input);
	}
	
	/**
	 * 解析xml
	 * @param input
	 */
	public void parse(InputStream input) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(input, null);
			
			//解析类型
			int eventType = parser.getEventType();
			boolean done = false;
			
			//Key
			String key = null;
			// Each parse starts with a fresh stack, but root is not reset, so calling parse again
			// on the same instance keeps the earlier root.
			stack = new Stack<Object>();
			// The loop ends at the end of the document or at the closing plist tag, whichever
			// comes first.
			while (eventType != XmlPullParser.END_DOCUMENT && !done){
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					//读取标签名
					name = parser.getName();
					
					//验证是否为合法plist
					if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)){
						
						isValidPList = true;
					} else {
						// Any other tag seen before a plist tag throws, and the catch below turns
						// that into isValidPList false.
						if (!isValidPList) throw new PListInvalidException("File not valid PList.");
						
						// The new map is added to its parent before being pushed, so it lands
						// under the key read most recently. Example: <key>a</key><dict> stores the
						// new map at "a" in the enclosing dict.
						if (name.equalsIgnoreCase(PListConstants.TAG_DICT)){
							//创建Map
							HashMap<String, Object> tmpDict = new HashMap<String, Object>();
							//放入上层容器
							pushObjectToTopContainer(key, tmpDict);
							//入栈
							stack.push(tmpDict);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
							ArrayList<Object> tmpArr = new ArrayList<Object>();
							//放入上层容器
							pushObjectToTopContainer(key, tmpArr);
							//入栈
							stack.push(tmpArr);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_KEY)) {
							//存key
							key = parser.nextText();
						} else if (name.equalsIgnoreCase(PListConstants.TAG_INTEGER)) {
							//填入Integer
							pushObjectToTopContainer(key, new Integer(parser.nextText()));
						} else if (name.equalsIgnoreCase(PListConstants.TAG_STRING)) {
							pushObjectToTopContainer(key, parser.nextText());
						} else if (name.equalsIgnoreCase(PListConstants.TAG_BOOL_FALSE)) {
							pushObjectToTopContainer(key, false);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_BOOL_TRUE)) {
							pushObjectToTopContainer(key, true);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_DATA)) {
							byte[] data = Base64.decode(parser.nextText(), Base64.DEFAULT);
							pushObjectToTopContainer(key, data);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_DATE)) {
							// Only the form with a literal trailing Z is accepted, read as UTC.
							// For example, 2000-01-01T00:00:00Z parses, while an offset such as
							// +08:00 throws and marks the list invalid.
							SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							iso.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date dt = iso.parse(parser.nextText().trim());
							pushObjectToTopContainer(key, dt);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_REAL)) {
							Float val = new Float(Float.parseFloat(parser.nextText().trim()));
							pushObjectToTopContainer(key, val);
						}
						
						// root is taken from the top of the stack after the first tag inside
						// plist, so it is the outermost dict or array. If that first tag is a
						// scalar, the stack is empty, peek throws, and the parse is marked
						// invalid.
						if (root == null){
							root = stack.peek();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name  = parser.getName();
					// Scalar tags never reach this branch, because nextText already consumed their
					// end tag; empty tags such as <true/> reach it and are ignored.
					if (name.equalsIgnoreCase(PListConstants.TAG_DICT) || name.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
						// This guard keeps an extra closing tag from throwing on an empty stack.
						if (!stack.empty())
							stack.pop();
					} else if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
						// Stopping here means anything after the closing plist tag is never read.
						done = true;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception ex) {
			isValidPList = false;
			ex.printStackTrace();
		}
	}
	
	/**
	 * 放入容器          放到map或者list中
	 * @param key
	 * @param object
	 */
	private void pushObjectToTopContainer(String key, Object object){
		// The stack is empty only while the outermost container is being created, so it has no
		// parent to be added to and is just pushed.
		if (!stack.empty()) {
			Object topContainer = stack.peek();
			//检查不为空指针
			if (topContainer != null) {
				//检测是否为list
				if (topContainer.getClass() == ArrayList.class) {
					ArrayList<Object> arr = (ArrayList<Object>) topContainer;
					arr.add(object);
					//检测是否为map
				} else if (topContainer.getClass() == HashMap.class) {
					HashMap<String, Object> dict = (HashMap<String, Object>) topContainer;
					// A repeated key replaces the earlier value. Before any key has been read, key
					// is null, and HashMap accepts that as a key.
					dict.put(key, object);
				}
			} 
		}
	}
	
}
