/*
 * Integer error codes grouped by feature, each group in its own block of values: user 100–107,
 * system notices 50–51, friend adding 200–201, comments 300–306, geo 400 and login log 401,
 * messages 500–504, photos 600, relationships 700, music 800–805 and cities 900–901. Every value
 * in the interface is distinct, so a code alone names one constant here.
 */
package com.dalrotro.util;

public interface IErrorDef
{
	//用户相关
	public final static int error_user_regerr				= 100;
	/**
	 * Fields of an interface are implicitly public, static and final, so any class implementing or
	 * naming it reads these codes directly.
	 */
	public final static int error_user_existed				= 101;
	public final static int error_user_passpwd				= 102;
	public final static int error_user_name					= 103;
	public final static int error_user_passname_nil			= 104;
	public final static int error_user_passname_toomany		= 105;
	public final static int error_user_id_nil				= 106;
	public final static int error_user_notexist				= 107;

	//系统公告
	public final static int error_sys_notice_nil			= 50;
	/**
	 * The notice block sits below the user block, so values do not follow declaration order.
	 */
	public final static int error_sys_notice_descript_nil	= 51;

	//加好友
	public final static int error_add_user_userid_nil		= 200;
	public final static int error_add_user_usernotexist		= 201;

	//评论
	public final static int error_comment_nil				= 300;
	/**
	 * Comment codes run 300 to 306 with no gaps.
	 */
	public final static int error_comment_usernotexist		= 301;
	public final static int error_comment_context_nil		= 302;
	public final static int error_comment_musicid_nil		= 303;
	public final static int error_comment_exist				= 304;
	public final static int error_comment_fromuserid_nil	= 305;
	public final static int error_comment_touserid_nil		= 306;
	
	//Geo
	public final static int error_geo_nil					= 400;

	//loginlog
	public final static int error_loginlog_nil				= 401;
	
	//留言
	public final static int error_message_type_nil			= 500;
	public final static int error_message_nil				= 501;
	public final static int error_message_senderid_nil		= 502;
	public final static int error_message_receiverid_nil	= 503;
	public final static int error_message_context_nil		= 504;

	//图片
	public final static int error_photo_nil					= 600;
	
	//关系
	public final static int error_relationship_nil			= 700;

	//城市
	public final static int error_city_zipcode_nil			= 900;
	/**
	 * Cities take 900–901 although they are declared before the 800 music block.
	 */
	public final static int error_city_name_nil				= 901;
	
	//音乐
	public final static int error_music_nil					= 800;
	public final static int error_musicid_nil				= 801;
	public final static int error_music_ablumname_nil		= 802;
	public final static int error_music_ablum_nil			= 803;
	public final static int error_music_existed				= 804;
	public final static int error_music_ablumlist_nil		= 805;
 }
