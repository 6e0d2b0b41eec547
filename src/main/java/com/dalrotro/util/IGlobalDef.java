/*
 * Shared constants for the client: socket sizes, sentinel values, result codes, command numbers
 * for client (CMD_C_) and server (CMD_S_) messages, module and message type numbers, and the base
 * paths and script URLs of the web service. Most URL_ strings are built by appending to WEB, which
 * itself extends APP_WEBROOT, while media, avatar and download paths are separate literals. All
 * fields are compile-time constants, so classes that read them hold their own copies of the values
 * and must be recompiled after a change here.
 */
package com.dalrotro.util;

public interface IGlobalDef
{
	/**
	 * The buffer holds a little over 14 packets of 2048 bytes (30000 / 2048 ≈ 14.6).
	 */
	public final static int			SOCKET_BUFFER		= 30000;//socket的缓存
	public final static int			SOCKET_PACKAGE		= 2048;//socket每次包的大小

	/**
	 * Both equal 0xFFFF (65535), the largest unsigned 16-bit value; they share one number, so only
	 * the field being tested tells them apart.
	 */
	public final static int			INVALID_TABLE		= 0xFFFF;
	public final static int			INVALID_CHAIR		= 0xFFFF;
		
	public final static int			CHAT_MESSAGE_MAX_LEN	= 280;
	
	/**
	 * These reuse 1 and 2, the same numbers as CMD_SENDMEDIADATA and CMD_LOGIN, so a value must be
	 * read against the group of constants it came from.
	 */
	public final static int			ERROR_USER_NAMEORPWD= 2;
	public final static int			ERROR_CONNECT_FAULT = 1;
	
	/**
	 * The media paths use a different host and port from APP_WEBROOT and repeat the prefix of
	 * APP_MUSIC_WEBROOT as literals, so moving the media server means editing each of them.
	 */
	public final static String		MUSIC_DIR			= "http://203.0.113.11:10000/aichang_media/";     // 音乐文件路径
	
	public final static String		MUSIC_ORIGINAL_DIR	= "http://203.0.113.11:10000/aichang_media_full/";// 音乐文件路径
	
	public final static String		LYRIC_DIR			= "http://203.0.113.11:10000/aichang_lyric/";      // 歌词文件路径
	
	/**
	 * These literals repeat the APP_WEBROOT text instead of deriving from it, so they do not
	 * follow a change of the root.
	 */
	public final static String      AVATAR				= "http://203.0.113.10/site/avatar/";			   //用户头像文件路径
	
	public final static String      UPLOADMUSIC_DIR		= "http://203.0.113.10/site/usermusic/";		   //用户上传音乐的路径	

	/**
	 * Client command numbers run 1 to 9 with no 8 defined here; server numbers start at 50, above
	 * every client number.
	 */
	public final static int CMD_SENDMEDIADATA		= 1;
	public final static int CMD_LOGIN				= 2;
	public final static int CMD_C_USER_KICK			= 3;
	public final static int CMD_C_USER_FORBIDTALK	= 4;
	public final static int CMD_C_USER_CANTALK		= 5;
	public final static int CMD_C_USER_CANRTP		= 6;
	public final static int CMD_C_USER_FORBIDRTP	= 7;
	public final static int CMD_C_CHATMESSAGE		= 9;

	//userlogin
	public final static int CMD_S_USERLOGINERROR	= 50;
	public final static int CMD_S_USERLOGINSUCESS	= 51;
	public final static int CMD_S_USERCOMEIN		= 52;
	public final static int CMD_S_USERLEAVE			= 53;
	/**
	 * 60–63 follow the same order as client numbers 4–7, each 56 higher, e.g. CMD_C_USER_CANRTP 6
	 * and CMD_S_USERCANRTP 62.
	 */
	public final static int CMD_S_USERFORBIDTALK	= 60;
	public final static int CMD_S_USERCANTALK		= 61;
	public final static int CMD_S_USERCANRTP		= 62;
	public final static int CMD_S_USERFORBIDRTP		= 63;
	public final static int CMD_S_ROOMSUSPEND		= 64;
	public final static int CMD_S_ROOMRESUME		= 65;
	public final static int CMD_S_ROOMSTOP			= 66;
	public final static int CMD_S_CHATMESSAGE		= 72;

	//login error
	public final static int CMD_S_USERLOGINERROR_ROOMFULL	= 1;
	public final static int CMD_S_USERLOGINERROR_USEREXIST	= 10;
	
	public final static int MOUDULE_ID_KTV					= 1;
	public final static int MOUDULE_ID_LBS					= 2;
	public final static int MOUDULE_ID_RECORD				= 3;
	public final static int MOUDULE_ID_FRIEND				= 4;
	
	public final static int MDM_KN_COMMAND					= 0;
	public final static int SUB_KN_DETECT_SOCKET			= 1;
	
	public final static int NET_DETECT_SOCKET				= 1000;
	
	/**
	 * Download errors are the only negative ints in this interface, so none of them equals any
	 * other code here.
	 */
	public final static int	ERROR_DONWLOAD_NET_INVALID		= -1;
	public final static int ERROR_DONWLOAD_WRITEERROR		= -2;
	public final static int ERROR_DONWLOAD_CANCEL			= -3;
	
	/**
	 * Reading and completion are 1 and 10, leaving 2 to 9 unassigned here.
	 */
	public final static int HANDLE_MESSAGE_READING			= 1;
	public final static int	HANDLE_MESSAGE_READ_COMPLETE	= 10;
	
	//消息类型
	public final static int MSG_TYPE_NOTICE_NORMAL			= 0;
	public final static int MSG_TYPE_NOTICE_USER			= 1;
	public final static int MSG_TYPE_NOTICE_ACTIVE			= 2;
	public final static int MSG_TYPE_USER					= 10;
	public final static int MSG_TYPE_USER_HELLO				= 11;
	public final static int MSG_TYPE_USER_INVITE			= 12;
	public final static int MSG_TYPE_SYSTEM					= 100;
	public final static int MSG_TYPE_SYSTEM_FOLLOW			= 101;
	public final static int MSG_TYPE_SYSTEM_FLOWER			= 102;
	
	//webservice
	public final static String      APP_WEBROOT			= "http://203.0.113.10/site/";       //APP服务器wbe根目录
	/**
	 * URL_USER_AVATAR repeats the APP_WEBROOT text plus "avatar/" as its own literal and matches
	 * AVATAR exactly; APP_APP_DOWNLOAD is also a literal, so neither moves when APP_WEBROOT
	 * changes.
	 */
	public final static String      URL_USER_AVATAR		= "http://203.0.113.10/site/avatar/";//用户头像文件路径	
	public final static String		APP_APP_DOWNLOAD		= "http://203.0.113.10/site/app/client.apk";	//APP的下载地址	 

	public final static String		APP_MUSIC_WEBROOT		= "http://203.0.113.11:10000/";
	/**
	 * WEB extends APP_WEBROOT, so every string built on it follows a change of the root; e.g.
	 * URL_CHECK_USER is APP_WEBROOT + "web/" + "check_user_login.php".
	 */
	public final static String		WEB						= APP_WEBROOT + "web/";	

	//登陆
	public final static String      URL_CHECK_USER				= WEB + "check_user_login.php";			   //用户登录检测
	public final static String      URL_BIND_USER				= WEB + "set_user_bind.php";			   //绑定用户
	public final static String      URL_SET_LOGINLOG			= WEB + "set_user_loginlog.php";		   //设置用户登陆记录
	public final static String      URL_GET_USERINFO			= WEB + "get_user_info.php";			   //获得用户
	public final static String      URL_USER_FORGETPWD			= WEB + "set_user_forgetpwd.php";          //忘记密码
	
	//注册
	public final static String      URL_REG_USER				= WEB + "set_user_reg.php";			       //用户注册
	
	//搜索
	public final static String      URL_GET_USER_BY_USERNAME	= WEB + "get_user_by_username.php";	       //群用户名搜好友
	public final static String      URL_GET_USER_BY_ONLINESTATU	= WEB + "get_user_by_onlinestatu.php";     //根据在线状态搜用户
	public final static String      URL_GET_USER_BY_LOGINSTATU	= WEB + "get_user_by_loginstatu.php";      //根据登陆状态搜用户
	public final static String      URL_GET_USER_BY_LOCATION 	= WEB + "get_user_by_location.php";	       //获得同城用户
	public final static String      URL_SET_USER_ACTIVE			= WEB + "set_user_activeposition.php";     //设置用户经纬度
	public final static String      URL_GET_USER_ONLINE			= WEB + "check_user_online.php";           //用户是否在线
	public final static String      URL_GET_USER_RELATIONSHIP	= WEB + "get_user_follow.php";	           //获得用户有关系的朋友
	public final static String      URL_SET_USER_RELATIONSHIP	= WEB + "set_user_follow.php";	           //设置关系 
	public final static String      URL_SET_USER_FOLLOW_CANCEL	= WEB + "set_user_follow_cancel.php";	   //取消关注 
	public final static String      URL_SET_USERLOCATION		= WEB +	"set_user_location.php";                   //记录用户当前位置
	
	//推荐用户
	public final static String      URL_RECOMM_USER				= WEB +	"get_user_recomm.php";	                   //推荐用户
	public final static String      URL_HEARTTHROB_USER			= WEB +	"get_follow_by_count.php";	               //心动用户
		
	//音乐
	public final static String      URL_MUSIC_COMMENT			= WEB +	"get_user_comment.php";	                    //获得用户对音乐的评论
	public final static String      URL_ADD_COMMENT				= WEB +	"set_user_add_comment.php";	                //添加评论
	public final static String      URL_GET_MUSIC_BY_TITLE		= WEB +	"get_music_by_title.php";	                //通过歌名查歌曲
	public final static String      URL_GET_MUSIC_BY_SINGER		= WEB +	"get_music_by_singer.php";	                //通过歌手查歌曲
	/**
	 * GET_MUSIC_HOT and GET_MUSIC_RECOMM lack the URL_ prefix but are built on WEB like the
	 * others.
	 */
	public final static String      GET_MUSIC_HOT               = WEB +	"get_music_hot.php";	                    //获得热歌
	public final static String      GET_MUSIC_RECOMM            = WEB +	"get_music_recomm.php";	                    //获得推荐歌曲
	
	//升级
	public final static String      URL_GET_APPVERSION			= WEB + "check_app_version.php";	                  //检查网络版本号
	public final static String      URL_SET_APPACTIVE			= WEB + "set_app_active.php";                         //收集APP激活数
	public final static String      URL_SET_COUNTLOG			= WEB + "set_app_modulecount.php";                     //收集各模块的使用人数
	public final static String      URL_SET_TRAFFIC				= WEB + "set_app_traffic.php";                         //收集流量数据
	
	//反馈
	public final static String      URL_ADD_FEEDBACK			= WEB + "set_user_add_feedback.php";	              //添加反馈
	public final static String      URL_GET_SYSTEM_MESSAGE		= WEB + "get_system_message.php";	              //获得系统通知
	public final static String      URL_GET_USER_MESSAGE		= WEB + "get_user_message.php";	                  //获得用户消息
	public final static String      URL_SET_USER_MESSAGE		= WEB + "set_user_message.php";	                  //发送私信
	public final static String      URL_SET_USER_FLOWER			= WEB + "set_user_add_flower.php";	              //送花	
	/**
	 * URL_NOTE points to a static HTML page rather than a PHP script.
	 */
	public final static String      URL_NOTE					= WEB + "note.html";	                          //说明
	
	//图片墙
	public final static String      URL_UPLOAD_AVATART			= WEB + "set_upload_avatar.php";	                  //上传头像	
	public final static String      URL_UPLOAD_GALLERY			= WEB + "set_upload_gallery.php";	                  //上传图片	
	public final static String      URL_DELETE_GALLERY			= WEB + "set_upload_gallery_del.php";	              //删除图片
	public final static String      URL_GET_GALLERY				= WEB + "get_upload_gallery.php";                   //获取图片
	/**
	 * URL_UER_GALLRIES is built on APP_WEBROOT, not WEB, and unlike AVATAR it has no trailing
	 * slash.
	 */
	public final static String      URL_UER_GALLRIES			= APP_WEBROOT + "gallery";                          //用户图片墙文件路径
	
	//设置
	public final static String      URL_GET_SHARED_SETTING		= WEB + "get_system_setting.php";                     //得到分享的设置内容
	public final static String      URL_SET_USER_UP				= WEB + "set_user_add_up.php";                        //用户顶
	public final static String      URL_SET_USER_MASK			= WEB + "set_user_mask.php";                          //设置屏蔽字
	public final static String      URL_CHECK_USER_MASK			= WEB + "check_user_mask.php";                        //检测屏蔽字
	public final static String      URL_MODIFY_NICKNAME			= WEB + "set_user_nickname.php";                      //修改名字
		
	//上传音乐
	public final static String      URL_UPLOAD_MUSIC			= WEB + "set_upload_music_add.php";	                  //上传音乐	
	public final static String      URL_DELETE_UPLOAD_MUSIC		= WEB + "set_upload_music_del.php";	                  //删除上传的音乐
	public final static String      URL_GET_UPLOAD_MUSIC		= WEB + "get_upload_music.php";	                      //获得用户上传的音乐
	
	//计算用户值
	public final static String      URL_GET_USER_VALCOUNT		= WEB + "get_user_valcount.php";                                 //获得用户值
	
	//增加下载量
	public final static String      URL_DOWNLOAD_INCR			= WEB + "set_download_incr.php";
	public final static String      URL_DOWNLOAD_BEST			= WEB + "get_download_by_count.php";
	
	//歌单
	public final static String      URL_Add_ABLUM				= WEB + "set_user_ablum_reg.php";                     //创建歌单
	/**
	 * The album scripts all sit under WEB, so they move with APP_WEBROOT like the rest of this
	 * group.
	 */
	public final static String      URL_DELETE_ABLUM			= WEB + "set_user_ablum_del.php";	   	              //删除歌单
	public final static String      URL_SET_ABLUM_MUSIC_ADD		= WEB + "set_user_ablum_music_add.php";               //添加歌单歌曲
	public final static String      URL_SET_ABLUM_MUSIC_DEL		= WEB + "set_user_ablum_music_del.php";               //删除歌单歌曲
	public final static String      URL_GET_ABLUM_MUSIC			= WEB + "get_user_ablum_music.php";                   //得到歌单歌曲
	public final static String      URL_GET_ABLUM				= WEB + "get_user_ablum.php";                         //得到歌单
	
	
	//好友列表
	public final static String      URL_GET_FRIENDS				= WEB + "get_user_friends.php";
}
