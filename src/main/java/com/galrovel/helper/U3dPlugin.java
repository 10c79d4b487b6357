/*
 * Connects a Unity game to Android services through static methods. Android_* entry points either
 * fetch a value (often through Helper), hand work to GalrovelPay, the GalrovelMZ* ad classes,
 * GalrovelConvert or GalrovelTD, or only log. Results go back through SendMessage as a named
 * Unity_* method on the "UnityHelper" object. Some lifecycle hooks forward to GalrovelPay. State
 * is static and shared: the activity, the pause flag and the event-parameter maps are all set in
 * onCreate, which has to run before any method that reads them, and Helper depends on the stored
 * activity too.
 */
package com.galrovel.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class U3dPlugin {

	private static Activity m_pActivity;
	/**
	 * One-shot flag read by onPause: when true, the next onPause skips the pause message; onPause
	 * always resets it to false afterwards.
	 */
	public static Boolean IsOpenpause;
	/**
	 * Reused by every Android_EventStatistics call, which clears and refills both maps; they stay
	 * null until onCreate creates them.
	 */
	private static Map<String, String> articleParams;
	private static Map<String, Object> articleParams2;
	/**
	 * Gates Android_ShowLeaderboards and Android_ShowAchievement; onCreate sets it true and no
	 * code here changes it after that.
	 */
	private static Boolean IsOpenShowAchievementLeaderboards;
	
	/**
	 * Returns the activity stored by onCreate, or logs and returns null before then; callers such
	 * as Helper.GetSIMType use the result without a null check.
	 */
	public static Activity getActivity()
	{
		if(m_pActivity!=null)
		{			
			return m_pActivity;
		}
		
		Logger.LogError("Activity is NULL !!!");
		return null;
	}
	
	public static void onCreate(Activity pActivity) 
	{
		// Stored before anything else so that getActivity works for everything that runs after
		// this point.
		U3dPlugin.m_pActivity = pActivity;
		// Debug is forced off before the Unity call below, so Unity receives "false" and
		// SendMessage's own log line is suppressed; Android_SetDebug can turn logging back on.
		Logger.Debug = false;
		IsOpenShowAchievementLeaderboards = true;
		IsOpenpause = false;

		articleParams = new HashMap<String, String>();
		articleParams2 = new HashMap<String, Object>();

		articleParams.clear();
		articleParams2.clear();

		SendMessage("Unity_SetDebugCallBack", Logger.Debug.toString());

		GalrovelPay.initProducts();

		GalrovelTD.onCreate();
		GalrovelPay.onCreate();
		GalrovelMZInterstitialAD.onCreate();
		GalrovelMZMediaAD.onCreate();
	}
	
    public static void onDestroy()
	{
        GalrovelPay.onDestroy();
	}
	
	public static void onResume()
	{
	}
	
	public static void onAttachedToWindow()
	{
        GalrovelPay.onAttachedToWindow();
	}
	
	public static void onStart() 
	{
    }
	
	public static void onBackPressed()
	{		
	}
	
	public static void onStop()
	{	
	}
	
    public static void onPause() 
	{
    	// Sends Unity_GamePauseCallBack with an empty parameter unless IsOpenpause was set; the
    	// flag is cleared either way, so one skip covers only one pause. E.g. with IsOpenpause
    	// true, the first onPause is silent and the second notifies Unity.
    	if( !IsOpenpause )
    	{
    		Logger.LogError("开启暂停了");
    		Android_GamePause("");
    	}
    	
    	IsOpenpause = false;
    }
    
    public static void onConfigurationChanged(Configuration newConfig)
    {   
    }
    
    public static void onWindowFocusChanged(boolean hasFocus)
    {   
    }
    
    public static void onActivityResult(int requestCode, int resultCode,Intent data)
    {    	
    }
	
	//=============================SendMessage() 类函数============unity调用,并回调到.cs=========================
	
	public static void SendMessage(String func,String strParam){
		Logger.LogError("----------------SendMessage():"+func+";"+strParam);
		// Every reply to Unity ends here: func names the method to call on the GameObject
		// "UnityHelper", and strParam is its single string argument.
		UnityPlayer.UnitySendMessage("UnityHelper", func, strParam);
	}
	
	//=============================================================
	//获取平台类型ID
	public static void Android_GetPlatformType(){
		
		String strType = Helper.GetPlatformType();
		Logger.LogError("----------------Android_GetPlatformType():"+strType);
		
		U3dPlugin.SendMessage("Unity_GetPlatformTypeCallBack",strType);
	}
	
	public static void Android_OpenDebugPlayADCallBack(String strParam){
		U3dPlugin.SendMessage("Unity_OpenDebugPlayADCallBack",strParam);
	}
	
	//获取游戏ID
	public static void Android_GetGameID(){
		
		String strGameID  =  Helper.GetGameID();
		Logger.LogError("----------------Android_GetGameID():"+strGameID);
		
		U3dPlugin.SendMessage("Unity_GetGameIDCallBack",strGameID);
	}
	
	private static void Android_LanguageType(){
        
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        
        String languageType = "";
        
        // Maps the default locale to a code: zh-CN gives "0", zh-TW and zh-HK give "1", any
        // English locale gives "2", and every other locale, such as zh-SG or fr-FR, falls back to
        // "1".
        if (language.equals("zh") &&
                (country.equals("CN"))) {
        	languageType = "0";
        } else if (language.equals("zh") &&
                (country.equals("TW") || country.equals("HK"))) {
        	languageType = "1";
        } else if (language.equals("en")) { 
        	languageType = "2";
        }else {
        	languageType = "1";
        }
        
        U3dPlugin.SendMessage("Unity_GetLanguageTypeCallBack",languageType);
        
        Logger.LogError("----------------Current_LanguageType():"+language+"-"+country);
	}

	//获取渠道ID
	public static void Android_GetChannelID(){
		
		String strChannelID = Helper.GetChannelID();
		Logger.LogError("----------------Android_GetChannelID():"+strChannelID);
		
		U3dPlugin.SendMessage("Unity_GetChannelIDCallBack",strChannelID);
	}
	
	//获取SIM卡类型
	public static void Android_GetSIMType(){
		
		String strSIMType = Helper.GetSIMType();
		Logger.LogError("----------------Android_GetSIMType():"+strSIMType);
		
		U3dPlugin.SendMessage("Unity_GetSIMTypeCallBack",strSIMType);
	}
	
	//获取版本
	public static void Android_GetVersion(){
		
		String strVersion = Helper.GetVersion();
		Logger.LogError("----------------Android_GetVersion():"+strVersion);
		
		U3dPlugin.SendMessage("Unity_GetVersionCallBack",strVersion);
	}
	
	//设置调试
	public static void Android_SetDebug(String str){
		Logger.LogError("----------------Android_SetDebug():");
		
		// Only the exact strings "true" and "false" change Debug; anything else, null included,
		// leaves it unchanged. The log line above runs under the old setting.
		if("true".equals(str)){
			Logger.Debug = true;
		}else if("false".equals(str)){
			Logger.Debug = false;
		}
	}
	
	//=============================================================================
	//获取计费点
	public static void Android_BillingPrice(){
		
		// Replies at once with a fixed '|'-separated list of three prices; nothing is looked up.
		Android_BillingPriceCallBack("¥6.00|¥1.00|¥6.00");
		
	}
	
	public static void Android_BillingPriceCallBack(String _orderinfo){
		Logger.LogError("----------------Android_GetBillingOrderCallBack():"+_orderinfo);
		U3dPlugin.SendMessage("Unity_BillingPriceCallBack",_orderinfo);
	}
	
	//进行计费
	public static void Android_Billing(String payCode){

		Logger.LogError("----------------Android_Billing():"+payCode);

        // Nothing is sent to Unity from here; a result reaches Unity only when
        // Android_BillingCallBack is called.
        GalrovelPay.GalrovelPayBilling(payCode);

	}
	
	public static void Android_BillingCallBack(String isSuccess,String paypoint){
		Logger.LogError("----------------Android_BillingCallBack():"+isSuccess+"|"+paypoint);
		// The two parts are joined with '|', so ("1", "p2") arrives in Unity as "1|p2".
		U3dPlugin.SendMessage("Unity_BillingCallBack",(isSuccess+"|"+paypoint));
	}

	
	
	//排行榜
	public static void Android_ShowLeaderboards(String Typekey){
		

		Logger.LogError("----------------Android_ShowLeaderboards()"+Typekey +" , IsOpenShowAchievementLeaderboards :"+IsOpenShowAchievementLeaderboards);
		// When the flag is false this returns early; when it is true the method simply ends after
		// logging.
		if(!IsOpenShowAchievementLeaderboards)
		{
			return;
		}

	}
	
	public static void Android_CommitScore(String str){
		Logger.LogError("----------------Android_ShowLeaderboards()");

		// Expects "id|score"; split takes a regex, so the pipe is escaped. Input without '|' makes
		// temp[1] throw ArrayIndexOutOfBoundsException, and fields after the second are ignored.
		// The values are only logged.
		String[] temp=str.split("\\|");
		Logger.LogError("----------------Android_CommitScore( My_LEADERBOARD_ID= "+ temp[0] +" , Score= "+temp[1] +" ):   "+str);
	}
	
	//成就
	public static void Android_ShowAchievement(){
		
		Logger.LogError("----------------Android_ShowAchievement() , IsOpenShowAchievementLeaderboards :"+IsOpenShowAchievementLeaderboards);
		if(!IsOpenShowAchievementLeaderboards)
		{
			return;
		}
	}
	
	public static void Android_UnLockAchievement(String my_achievement_id){
		Logger.LogError("----------------Android_UnLockAchievement:  "+ my_achievement_id);
	}
	
	public static void Android_IncrementAchievement(String str){
		Logger.LogError("----------------Android_IncrementAchievement():"+str);

		// Same "id|value" format as Android_CommitScore, e.g. "a1|5" logs id a1 and value 5;
		// nothing else is done with them.
		String[] temp=str.split("\\|");
		Logger.LogError("----------------Android_IncrementAchievement( my_incremental_achievment_id= "+ temp[0] +" , my_Incrementvalue= "+temp[1] +" ):   "+str);
	}
	
	//问题反馈(公告)
	public static void Android_Notice(){
		Logger.LogError("----------------Android_Notice():");
		if(!Helper.isNetwork()){
		}
	}
	
	public static void Android_NoticeCallBack(String strParam){
		Logger.LogError("----------------Android_NoticeCallBack():"+strParam);
	}

	//消息提示
	public static void Android_NoticeState(){
		Logger.LogError("----------------Android_NoticeState()");
		if(!Helper.isNetwork()){
		}
	}
	
	
	
	//提交兑换码(网络不可用时直接回调)
	public static void Android_ConvertCode(String strParam){
		Logger.LogError("----------------Android_ConvertCode():"+strParam);
		// With no network, replies at once with "1|1|1" instead of going through GalrovelConvert.
		if(!Helper.isNetwork())
		{
			Android_ConvertCodeCallBack("1|1|1");
		}
		else
		{
			GalrovelConvert.CreateConvert(strParam);
		}
	}
	
	//回调可兑换
	public static void Android_ConvertCodeCallBack(String strParam){
		Logger.LogError("----------------Android_ConvertCodeCallBack():"+strParam);
		U3dPlugin.SendMessage("Unity_ConvertCodeCallBack",strParam);
	}
	
	//直接回调可兑换
	public static void Android_ConvertCodeCallBackTwo(String strParam){
		Logger.LogError("----------------Android_ConvertCodeCallBack():"+strParam);
		// Sends to the same Unity_ConvertCodeCallBack as Android_ConvertCodeCallBack, so Unity
		// cannot tell which of the two was used.
		U3dPlugin.SendMessage("Unity_ConvertCodeCallBack",strParam);
	}
	
	//插屏广告
	public static void Android_PopAD(){
		Logger.LogError("----------------Android_PopAD():");
		GalrovelMZInterstitialAD.ShowPopAD();
	}
	
	public static void Android_BannerAD(){
		Logger.LogError("----------------Android_BannerAD():");
		GalrovelMZBanner.ShowBanner();
	}
	
	public static void Android_CloseBannerAD(){
		Logger.LogError("----------------Android_CloseBannerAD():");
		GalrovelMZBanner.HideBanner();
	}
	
	//横幅广告回调
	public static void Android_BannerADCallBack(String strParam){
		Logger.LogError("----------------Android_PlayVideoADEndCallBack():"+strParam);
		U3dPlugin.SendMessage("Unity_BannerADCallBack",strParam);
	}
	
	//检查视频是否已加载
	public static void Android_GetVideoAD(){
		Logger.LogError("----------------Android_GetVideoAD()>>>>>>>>>>>>>>>>>>>>>>>>:");
		// Asks GalrovelMZMediaAD about load state; this method sends nothing to Unity itself.
		GalrovelMZMediaAD.OpenVideoIsLoad();
	}
	
	public static void Android_GetVideoADCallBack(String strParam){
		Logger.LogError("----------------Android_GetVideoADCallBack():"+strParam);
		U3dPlugin.SendMessage("Unity_GetVideoADCallBack",strParam);
	}
	
	//播放视频
	public static void Android_PlayVideoAD(){
		Logger.LogError("----------------Android_PlayVideoAD():");
		GalrovelMZMediaAD.ShowMedia();
	}
	
	//视频播放结束回调
	public static void Android_PlayVideoADEndCallBack(String strParam){
		Logger.LogError("----------------Android_PlayVideoADEndCallBack():"+strParam);
		U3dPlugin.SendMessage("Unity_PlayVideoADEndCallBack",strParam);
	}
	
	//播放调试
	public static void Android_DebugPlayAD(){
		Logger.LogError("----------------Android_DebugPlayAD():");
	}
		
	//获取游戏是否设置为静音
	public static void Android_GetMute(){
		Logger.LogError("----------------Android_GetMute():");
	}
	
	//事件统计
	public static void Android_EventStatistics(String Event){
		Logger.LogError("----------------Android_EventStatistics():"+Event);
		// Both maps are cleared first so each event carries only its own pair. E.g. "level|3" puts
		// level→3 in both maps and, with a network, calls TDEvent("level", {level=3}); only
		// articleParams is passed on.
		articleParams.clear();
        articleParams2.clear();

        // The split and the temp[1] lookup sit outside the try, so input without '|' throws to the
        // caller; fields after the second are dropped.
        String[] temp=Event.split("\\|");
        articleParams.put(temp[0], temp[1]);
        articleParams2.put(temp[0], temp[1]);


        try{
        	// Without a connected network the event is dropped, not queued; exceptions from the
        	// check or from TDEvent are caught and only printed.
        	if(Helper.isNetwork())
        	{
        		Logger.LogError("Android_EventStatistics = " + articleParams.size());
                GalrovelTD.TDEvent(temp[0], articleParams);
        	}	
        }catch(Exception e){
        	e.printStackTrace();
        }   	
	}
	
	//退出app
	public static void Android_ExitApp(){
		Logger.LogError("----------------Android_ExitApp():");
		// Replies "1" straight away through Android_ExitAppCallBack; nothing here finishes the
		// activity or the process.
		Android_ExitAppCallBack("1");
	}
	
	//退出回调
	public static void Android_ExitAppCallBack(String strParam){
		Logger.LogError("----------------Android_ExitAppCallBack():");
		U3dPlugin.SendMessage("Unity_ExitAppCallBack",strParam);
	}
	
	//释放资源
	public static void Android_ExitReleaseResource(){	
	}
	
	//显示游戏推荐
	public static void Android_ShowRecommend(){
		Logger.LogError("----------------Android_ShowRecommend():");	
	}	
	
	//显示是否有公告(不做回调)
	public static void Android_ISNoticeButton(){		
	}
	
	//显示是否有可兑换数量(不做回调)
	public static void Android_ISConvertButton(){
	}
	
	//=============================================================================
	//登录
	public static void Android_Login(){
		Logger.LogError("----------------Android_Login():");	
	}
	
	//注销
	public static void Android_LoginOut(String strParam){
		Logger.LogError("----------------Android_LoginOut():"+strParam);
	}
	
	//登录回调
	public static void Android_LoginCallBack(String strParam){
		Logger.LogError("----------------Unity_LoginCallBack():"+strParam);
		U3dPlugin.SendMessage("Unity_LoginCallBack",strParam);
	}
	
	//分享分数
	public static void Android_ShareCircle(String strScore){
		Logger.LogError("----------------Android_ShareCircle():"+strScore);
	}
	
	//分享分数回调
	public static void Android_ShareCircleCallBack(String strParam){
		Logger.LogError("----------------Android_ShareCircleCallBack():"+strParam);
	}
	
	//Facebook事件
	public static void Android_FaceBookEvent(String strParam){
		Logger.LogError("----------------Android_FaceBookEvent():"+strParam);
	}
	
	//获取好友
	public static void Android_GetFriends(){
		Logger.LogError("----------------Android_GetFriends():");
	}
	
	//初始化百度支付
	public static void Android_InitBaiduPay(String strType){
		Logger.LogError("----------------Android_InitBaiduPay():"+strType);
	}
	
	//通话状态回调
	public static void Android_PhoneStateCallBack(String state){
		Logger.LogError("----------------Android_PhoneStateCallBack():"+state);
		U3dPlugin.SendMessage("Unity_PhoneStateCallBack",state);
	}
	
	public static void Android_GamePause(String strParam){
		Logger.LogError("----------------Unit_GamePauseCallBack()");
		// onPause calls this with an empty parameter.
		U3dPlugin.SendMessage("Unity_GamePauseCallBack",strParam);
	}
	
	//iCloud---创建或获取符合条件的doc文件
	public static void Android_CloudFile(String strParam){
	
	}
	
	//iCloud---编辑Doc文档
	public static void Android_ICloudEditDoc(String strParam){
		
	}
	//iCloud---编辑Doc文件回调
	public static void Android_ICloudEditDocCallBack(String strParam){
		Logger.LogError("----------------Android_ICloudEditDocCallBack():"+strParam);
		U3dPlugin.SendMessage("Unity_ICloudEditDocCallBack",strParam);
	}
	//iCloud---将doc文档转换成业务可识别的数据
	public static void Android_ICloudDownloadDoc(String strParam){
		
	}
	//iCloud---业务可识别的数据回调
	public static void Android_ICloudDataCallBack(String strParam){
		// Unlike Android_ICloudEditDocCallBack, this forwards without logging.
		U3dPlugin.SendMessage("Unity_ICloudDataCallBack",strParam);
	}
}
