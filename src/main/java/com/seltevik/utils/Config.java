/*
 * Holds the server endpoint addresses as static strings. Each one is built from a base that can be
 * overridden by a system property. The API endpoints sit under the base plus "/android/". The
 * image, photo and upload hosts each have their own property.
 */
package com.seltevik.utils;

public class Config {
	/**
	 * 服务器地址主要方法连接
	 */
		public static String ip = System.getProperty("zcf.server", "http://203.0.113.10:9988");
		/**
		 * Every endpoint below is joined to this value at class initialization. Assigning ip or
		 * url later does not change them.
		 */
		public static String url = ip + "/android/";
	
	public static String msglist = url + "getlist.php";
	public static String getmsg = url + "getmsg.php";
	public static String getcity = url + "getcity.php";
	public static String getarea = url + "getarea.php";
	public static String login = url + "getlogin.php";
	public static String reg = url + "getreg.php";
	public static String getsms = url + "getcode.php";
	public static String search = url + "getsearch.php";
	public static String comment = url + "getcomment.php";
	public static String getclass = url + "getclass.php";
	public static String getsc = url + "getsc.php";
	public static String sendsc = url + "sendsc.php";
	public static String delsc = url + "delsc.php";
	public static String sendjb = url + "sendjb.php";
	public static String getpl = url + "getpl.php";
	public static String sendcomment = url + "sendcomment.php";
	public static String delpl = url + "delpl.php";
	public static String sendpsw = url + "sendpsw.php";
	public static String getusermsg = url + "getusermsg.php";
	public static String delusermsg = url + "delusermsg.php";
	public static String sendmsginfo = url + "sendmsginfo.php";
	public static String sendmsg = url + "sendmsg.php";
	public static String updatemsg = url + "updatemsg.php";
	public static String getmsgedit = url + "getmsgedit.php";
	public static String getuserzd = url + "getuserzd.php";
	public static String getuserinfo = url + "getuserinfo.php";
	public static String upload = url + "uploadimg.php";
	public static String update = url + "getupdate.php";
	/**
	 * A relative path, not a URL.
	 */
	public static String update_filename = "zcf/zcf.apk";
	/**
	 * A directory ending in "/", ready for a file name to be appended.
	 */
	public static String app = url + "upgrade/";
	
	/** 图片地址 */
	public static String imgurl = System.getProperty("zcf.img", "http://img.infosite.example/");
	public static String photourl = System.getProperty("zcf.photo", "http://img.photos.example/");

	public static String uploadimg = System.getProperty("zcf.upload", "http://img.upload.example/app_upload.php");

}
