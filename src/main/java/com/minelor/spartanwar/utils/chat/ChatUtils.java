package com.minelor.spartanwar.utils.chat;

import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtils {
	
	private static int m_imageWidth = 32;
	private static int m_imageHeight = 32;
	/**
	 * String.format fills the two %d first, then replaceAll turns $2 into the matched body. With
	 * 32x32 and body 12 this gives "<img src='12.png' width='32' height='32'/> ".
	 */
	private static String IMG="<img src='$2.png' width='%d' height='%d'/> ";
	
	private final static boolean DEBUG = true;
	private final static String TAG = "ChatUtils";
	
	public static void init(){
		initJNI();
	}

	/**
	 * Only affects Symbol2Html and UbbDecode calls made after this one.
	 */
	public static void SetImageSize(int w,int h)
	{
		m_imageWidth = w;
		m_imageHeight = h;
		if(DEBUG) DebugUtil.LogInfo(TAG, "SetImageSize-----"+w+"----->"+h);
	}
	
	public static String Symbol2Html(String symbolChatMsg)
	{
		String symbolHtmlChatMsg = UbbDecode(symbolChatMsg);
		// Only a message whose result begins with an image tag gets the extra leading space.
		if(symbolHtmlChatMsg.indexOf("<img")==0)
		{
			symbolHtmlChatMsg = " " + symbolHtmlChatMsg;
		}
		if(DEBUG) DebugUtil.LogInfo(TAG, "Symbol2Html-----"+symbolChatMsg+"----->"+symbolHtmlChatMsg);
		return symbolHtmlChatMsg;
	}
	
	public static String GetImageNameWithCode(String symbolChatMsg)
	{
		// Takes the text between the first ']' and the last '['. "[e]12[/e]" gives "12.png". A
		// message with no '[' makes the end index -1, so substring throws.
		String symbol = symbolChatMsg.substring(symbolChatMsg.indexOf("]")+1,symbolChatMsg.lastIndexOf("["));
		if(DEBUG) DebugUtil.LogInfo(TAG, "GetImageNameWithCode-----"+symbolChatMsg+"----->"+String.format("%s.png", symbol));
		return String.format("%s.png", symbol);
	}
	
	public static void purge()	{
		// releaseJNI runs later on the GL thread, not on the caller's thread.
		CommonUtils.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				releaseJNI();
			}
		});
		
	}
	
	private native static void initJNI();
	private native static void releaseJNI();
	
	public static String UbbDecode(String content){
		 content = replace(content, "e", String.format(IMG, m_imageWidth, m_imageHeight));
		   return content;
	}
	 
	 public static String replace (String content,String tag ,String replacement){
		  // Matches [tag]body[/tag] with any letter case. The body must be at least one character,
		  // and none after its first may be '['. $2 in replacement stands for that body.
		  Pattern p = Pattern.compile("(\\[" + tag + "\\])(.[^\\[]*)(\\[/" + tag + "\\])",Pattern.CASE_INSENSITIVE |Pattern.MULTILINE |Pattern.DOTALL);
		  Matcher m = p.matcher(content);
		   
		  return m.replaceAll(replacement);
	 }
	 
	 public static String replace (String content,String openTag ,String closeTag ,String replacement){
		  Pattern p = Pattern.compile("(\\[" + openTag + "\\])(.[^\\[]*)(\\[/" + closeTag + "\\])",Pattern.CASE_INSENSITIVE |Pattern.MULTILINE |Pattern.DOTALL);
		  Matcher m = p.matcher(content);
		   
		  return m.replaceAll(replacement);
	 }
	 
}
