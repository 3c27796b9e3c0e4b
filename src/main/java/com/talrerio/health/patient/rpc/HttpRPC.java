package com.talrerio.health.patient.rpc;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.base.toolbox.VolleyTool.RequestMethod;
import com.talrerio.health.patient.constant.CommonValues.ExaminationTarget;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.ECG;
import com.talrerio.health.patient.obj.HealthIndex;
import com.talrerio.health.patient.obj.TimeUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 有关HTTP请求处理接口定义的抽象类
 * 
 */
public abstract class HttpRPC {

	/**
	 * 头像上传。
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证
	 * @param imageBase64
	 *            头像Base64字符串
	 * @param imageSuffix
	 *            头像文件后缀名
	 * @param requestTag
	 *           请求标识
	 */
	public static final void requestUploadHeaderImage(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener,
			String token, String imageBase64, String imageSuffix, Object requestTag) {
		// Every endpoint path in this class begins with a slash, and the base is joined as given.
		// A base of X therefore yields X/open/user/uploadHeadImg.htm, and a base ending in a slash
		// yields two slashes.
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/uploadHeadImg.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		parameters.put("file", imageBase64);
		// type base64 marks the file field as Base64 text, which is why the image travels as an
		// ordinary form field and not as a multipart upload.
		parameters.put("type", "base64");
		parameters.put("imageSuffix", imageSuffix);
		
		// Every call in this class follows this shape: a POST whose fields come from a string map.
		// The raw response string goes to responseListener, and failures go to errorListener.
		// requestTag is handed to the executor unchanged so the caller can identify the request.
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestUploadHeaderImage()
	
	/**
	 * 获取图形验证码。
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param imageVerifyCodeServiceUrl
	 *            图形验证码服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestImageVerifyCode(VolleyTool executor,
			String imageVerifyCodeServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		// This base is the separate verify-code service address, not appServiceUrl. The method
		// field selects the operation on the shared service path.
		url.append(imageVerifyCodeServiceUrl).append("/open/service.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		// pull is the only field sent. No token is involved, so this works before login.
		parameters.put("method", "pull");
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestImageVerifyCode()
	
	/**
	 * 请求发送短信验证码
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param mobile
	 *            手机号
	 * @param verifyCodeUsage
	 *            验证码用途
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestSmsVerifyCode(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String mobile, String verifyCodeUsage, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		// No token is sent, so these account calls work before login.
		url.append(appServiceUrl).append("/open/user/getCheckVal.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("phone", mobile);
		// The same usage value is sent again by requestSmsVerifyCodeValidate alongside the code,
		// so both calls must pass matching usage text.
		parameters.put("usage", verifyCodeUsage);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestSmsVerifyCode()
	
	/**
	 * 请求校验短信验证码
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param mobile
	 *            手机号
	 * @param verifyCodeUsage
	 *            验证码用途
	 * @param verifyCode
	 *            验证码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestSmsVerifyCodeValidate(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String mobile, String verifyCodeUsage, String verifyCode, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/isValidCheckVal.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("phone", mobile);
		parameters.put("usage", verifyCodeUsage);
		// The code travels as checkNum, the same field name that register, reset and mobile change
		// use.
		parameters.put("checkNum", verifyCode);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestSmsVerifyCodeValidate()
	
	/**
	 * 请求校验身份号码有效性
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param identity
	 *            身份号码(用户ID)
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestCheckIdentityAvailable(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String identity, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/checkUserIdValid.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		// The identity number is sent under the field name userId.
		parameters.put("userId", identity);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestCheckIdentityAvailable()
	
	/**
	 * 请求注册
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param mobile
	 *            手机号
	 * @param verifyCode
	 *            短信验证码
	 * @param verifyCodeUsage
	 *            验证码用途
	 * @param identity
	 *            身份号码
	 * @param bodyHeight
	 *            身高
	 * @param password
	 *            密码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestRegister(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String mobile, String verifyCode, String verifyCodeUsage, String identity, String bodyHeight, String password, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/reg.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("phone", mobile);
		parameters.put("checkNum", verifyCode);
		// As in requestCheckIdentityAvailable, the identity number goes under userId.
		parameters.put("userId", identity);
		// The body height is sent as text under stature, unparsed.
		parameters.put("stature", bodyHeight);
		parameters.put("password", password);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestRegister()
	
	/**
	 * 请求登录
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param mobile
	 *            手机号
	 * @param password
	 *            密码
	 * @param verifyCodeKey
	 *            图形验证码id
	 * @param verifyCodeValue
	 *            图形验证码用户填写值
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestLogin(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String mobile, String password, String verifyCodeKey, String verifyCodeValue, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/login.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("phone", mobile);
		parameters.put("password", password);
		// The captcha pair is sent only when both parts are non-null. If only one is supplied,
		// neither is sent, and the login goes out with phone and password alone.
		if(verifyCodeKey != null && verifyCodeValue != null) {
			parameters.put("key", verifyCodeKey);
			parameters.put("value", verifyCodeValue);
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestLogin()
	
	/**
	 * 请求重置密码（即通过短信验证码进行密码的填写）
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param mobile
	 *            手机号
	 * @param verifyCode
	 *            短信验证码
	 * @param password
	 *            密码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestResetPassword(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String mobile, String verifyCode, String password, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		// Reset proves ownership with the SMS code, not the old password, so no token is sent. The
		// new password goes in the password field.
		url.append(appServiceUrl).append("/open/user/lost.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("phone", mobile);
		parameters.put("checkNum", verifyCode);
		parameters.put("password", password);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestResetPassword()
	
	/**
	 * 请求设置新密码（即通过原来的密码来重新填写新密码）
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param currentPassword
	 *            原密码
	 * @param newPassword
	 *            新密码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestChangePassword(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String currentPassword, String newPassword, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/password.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// The current password goes in password and the new one in newpassword. Here password
		// means the old value, unlike in reset and register.
		parameters.put("password", currentPassword);
		parameters.put("newpassword", newPassword);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestChangePassword()
	
	/**
	 * 请求修改绑定手机号
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param targetMobile
	 *            目标绑定手机号
	 * @param verifyCode
	 *            新绑定手机号的短信验证码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestChangeMobile(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String targetMobile, String verifyCode, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/changePhone.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// newPhone carries the target number. checkNum is the code sent to that new number, not to
		// the current one.
		parameters.put("newPhone", targetMobile);
		parameters.put("checkNum", verifyCode);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestChangeMobile()
	
	/**
	 * 请求查询配置（个人信息）
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestProfileQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/profile.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestProfileQuery()
	
	/**
	 * 请求修改配置（个人信息）
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param profile
	 * 			  个人配置信息
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestProfileUpdate(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, JSONObject profile, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/profileEdit.htm");
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("token", token);
		// Every profile field is always sent. A key missing from profile goes out as an empty
		// string, so all twelve fields appear on each edit. profile must not be null.
		parameters.put("name", profile.optString("name", ""));
		parameters.put("gender", profile.optString("gender", ""));
		parameters.put("date", profile.optString("date", ""));
		parameters.put("stature", profile.optString("stature", ""));
		parameters.put("weight", profile.optString("weight", ""));
		parameters.put("favoriteSpCode", profile.optString("favoriteSpCode", ""));
		parameters.put("focusDiCode", profile.optString("focusDiCode", ""));
		parameters.put("jobCode", profile.optString("jobCode", ""));
		parameters.put("income", profile.optString("income", ""));
		parameters.put("email", profile.optString("email", ""));
		parameters.put("telphone", profile.optString("telphone", ""));
		parameters.put("addr", profile.optString("addr", ""));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestProfileUpdate()
	
	/**
	 * 请求查询积分获取明细
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param page
	 *            请求页，0-index
	 * @param limit
	 *            每页显示数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestScoresQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int page, int limit, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/scoreInfo.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		// Callers count pages from 0 and this endpoint counts from 1, so the page is shifted by
		// one. Page 0 is sent as 1, and page 4 as 5.
		parameters.put("page", String.valueOf(page + 1));//0-index -> 1-first page
		parameters.put("count", String.valueOf(limit));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestScoresQuery()
	
	/**
	 * 请求查询关注的好友健康档案
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param targetTimeMillis
	 *            查询截止时间，值<=0时，表示查询最新状态
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestFocusedUserHealthStatusQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, long targetTimeMillis, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/family/queryAttention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		// A time of zero or below leaves the time field out completely. The javadoc defines that
		// as asking for the latest state. Only a positive value is sent, as milliseconds.
		if(targetTimeMillis > 0) {
			parameters.put("time", String.valueOf(targetTimeMillis));
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestFocusedUserHealthStatusQuery()
	
	/**
	 * 新增目标用户为关注用户
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param targetUserMobile
	 *            目标关注用户的手机号码
	 * @param targetUserPassword
	 *            目标关注用户的密码
	 * @param targetUserNickname
	 *            目标关注用户的姓名备注（如“我父亲”，“我的孩子”）
	 * @param sortNum
	 *            当家庭成员健康状态显示卡片顺序时，界面上从左到右的排列位置顺序数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestAddFocusUser(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String targetUserMobile, String targetUserPassword, String targetUserNickname, int sortNum, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/family/addAttention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(5);
		parameters.put("token", token);
		// The followed user's phone and password go in fphone and fpassword. The requesting user
		// is identified only by the token.
		parameters.put("fphone", targetUserMobile);
		parameters.put("fpassword", targetUserPassword);
		parameters.put("nickName", targetUserNickname);
		// sort is the left-to-right card position, sent as decimal text.
		parameters.put("sort", String.valueOf(sortNum));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestAddFocusUser()
	
	/**
	 * 请求修改关注的目标用户的备注姓名
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param targetUserMobile
	 *            目标关注用户的手机号码
	 * @param targetUserNickname
	 *            目标关注用户的姓名备注（如“我父亲”，“我的孩子”）
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestChangeFocusUserNickname(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String targetUserMobile, String targetUserNickname, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/family/editAttention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		// type name selects the nickname edit on the shared editAttention endpoint.
		parameters.put("type", "name");
		parameters.put("fphone", targetUserMobile);
		// The followed user is identified by phone number, not by an id.
		parameters.put("nickName", targetUserNickname);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestChangeFocusUserNickname()
	
	/**
	 * 请求删除关注用户
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param targetUserMobile
	 *            目标关注用户的手机号码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestRemoveFocusUser(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String targetUserMobile, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/family/delAttention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		parameters.put("type", "name");
		parameters.put("fphone", targetUserMobile);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestRemoveFocusUser()
	
	/**
	 * 请求获取图片
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param imageUrl
	 * 			  图片路径
	 * @param maxWidth
	 *            当&lt;=0时，表示不考虑宽度压缩
	 * @param maxHeight
	 *            当&lt;=0时，表示不考虑高度压缩
	 * @param loadType
	 *            图片解码配置
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestImage(VolleyTool executor, 
			Listener<Bitmap> responseListener, ErrorListener errorListener, String imageUrl, int maxWidth, int maxHeight, Config loadType, Object requestTag) {
		
		// No URL is built and no parameters are added: imageUrl is used exactly as given. A
		// maxWidth or maxHeight of zero or below means no limit on that side. The sizes and decode
		// config pass straight to the executor. The executor takes the error listener after the
		// decode config, which is a different argument order from this method.
		executor.requestImage(imageUrl, responseListener, maxWidth, maxHeight, loadType, errorListener, requestTag);
		
	}//requestImage()
	
	/**
	 * 新增检查记录
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param target
	 * 			  检查类型
	 * @param itemCodes
	 *            检查项编码数组
	 * @param values
	 *            检查项记录值数组
	 * @param remark
	 *            检查记录备注说明
	 * @param time
	 *            检查记录日期时间毫秒数 
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestAddExaminationRecord(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, ExaminationTarget target,  String[] itemCodes, String[] values, String remark, long time, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/manage.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// manage.htm serves both add and delete, and method picks which one. time is the record's
		// own timestamp in milliseconds, not the send time.
		parameters.put("method", "add");
		// Codes and values are joined separately, each in its own array order, and nothing here
		// pairs them. Keep both arrays in the same item order. After joining, a code or value that
		// contains a comma cannot be told apart from two entries.
		parameters.put("itemCodes", buildString(itemCodes, ","));
		parameters.put("values", buildString(values, ","));
		parameters.put("remark", remark);
		parameters.put("time", String.valueOf(time));
		
		// BO is sent as ox, not bo. A target outside these five, including ECG or null, adds no
		// dataType, and the request is still sent.
		if(ExaminationTarget.BMI == target) {
			parameters.put("dataType", "bmi");
		} else if(ExaminationTarget.HR == target) {
			parameters.put("dataType", "hr");
		} else if(ExaminationTarget.BS == target) {
			parameters.put("dataType", "bs");
		} else if(ExaminationTarget.BP == target) {
			parameters.put("dataType", "bp");
		} else if(ExaminationTarget.BO == target) {
			parameters.put("dataType", "ox");
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestAddExaminationRecord()
	
	/**
	 * 删除检查记录
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param id
	 *            检查记录UUID
	 * @param target
	 * 			  检查类型
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestRemoveExaminationRecord(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String id, ExaminationTarget target, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/manage.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// This call deletes by a String id. requestDelExaminationRecord sends the same fields with
		// an int id written as decimal text, so both give the same request for equal ids.
		parameters.put("method", "del");
		parameters.put("id", id);
		
		// Same mapping as requestAddExaminationRecord: BO becomes ox, and any other target, null
		// included, sends no dataType.
		if(ExaminationTarget.BMI == target) {
			parameters.put("dataType", "bmi");
		} else if(ExaminationTarget.HR == target) {
			parameters.put("dataType", "hr");
		} else if(ExaminationTarget.BS == target) {
			parameters.put("dataType", "bs");
		} else if(ExaminationTarget.BP == target) {
			parameters.put("dataType", "bp");
		} else if(ExaminationTarget.BO == target) {
			parameters.put("dataType", "ox");
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestRemoveExaminationRecord()
	
	/**
	 * 构造器（类似Javascript的Array.join()方法）
	 * 
	 * @param items
	 *            项数组
	 * @param separator
	 *            分隔符
	 * @return 构造后的字符串
	 */
	private static String buildString(String[] items, String separator) {
		// A null or empty array gives the empty string, never null. Callers can therefore always
		// put the result into the parameter map.
		int count = (items != null) ? items.length : 0;
		StringBuilder builder = new StringBuilder("");
		if(count > 0) {
			// The first item is appended without a separator, so n items produce n-1 separators.
			// For example, {"a","b","c"} with "," gives a,b,c, and a single item gives just that
			// item. A null element is written as the text null by StringBuilder.
			builder.append(items[0]);
			for(int i = 1; i < count; i++) {
				builder.append(separator).append(items[i]);
			}
		}
		return builder.toString();
	}//buildString()
	
	/**
	 * 删除检查记录
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param target
	 *            检查类型
	 * @param id
	 *            检查记录唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestDelExaminationRecord(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, ExaminationTarget target, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/manage.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// This is the same request as requestRemoveExaminationRecord, except the id is taken as an
		// int and sent as decimal text.
		parameters.put("method", "del");
		parameters.put("id", String.valueOf(id));
		
		// Same target mapping as the other manage.htm calls. ECG and null leave dataType unset.
		if(ExaminationTarget.BMI == target) {
			parameters.put("dataType", "bmi");
		} else if(ExaminationTarget.HR == target) {
			parameters.put("dataType", "hr");
		} else if(ExaminationTarget.BS == target) {
			parameters.put("dataType", "bs");
		} else if(ExaminationTarget.BP == target) {
			parameters.put("dataType", "bp");
		} else if(ExaminationTarget.BO == target) {
			parameters.put("dataType", "ox");
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestDelExaminationRecord()
	
	/**
	 * 查询所有检查以及ECG记录(分页)
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param page
	 *            页码, 0-index
	 * @param count
	 *            每页显示记录数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestAllExaminationAndECGRecordPagedQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int page, int count, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		// queryAll returns examination and ECG records together, so no dataType is sent.
		// query.htm, used below, is per type.
		url.append(appServiceUrl).append("/open/data/queryAll.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		parameters.put("method", "queryPage");
		// No shift here, unlike requestScoresQuery and requestEDDataListQuery. Page 0 is sent as
		// 0, and page 3 as 3.
		parameters.put("page", String.valueOf(page));
		parameters.put("count", String.valueOf(count));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestAllExaminationAndECGRecordPagedQuery()
	
	/**
	 * 查询指定时间范围内的所有检查以及ECG记录
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param start
	 *            开始时间毫秒数
	 * @param end
	 *            终止时间毫秒数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestAllExaminationAndECGRecordStatQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, long start, long end, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/queryAll.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// queryStat selects by time range instead of page. start and end are sent in milliseconds
		// exactly as given, with no check that start comes first.
		parameters.put("method", "queryStat");
		parameters.put("startTime", String.valueOf(start));
		parameters.put("endTime", String.valueOf(end));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestAllExaminationAndECGRecordStatQuery()
	
	/**
	 * 请求查询检查记录(分页)
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param target
	 * 			  检查类型
	 * @param page
	 *            页码, 0-index
	 * @param count
	 *            每页显示记录数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestExaminationRecordPagedQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, ExaminationTarget target, int page, int count, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/query.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		parameters.put("method", "queryPage");
		// The page is forwarded unchanged, as in requestAllExaminationAndECGRecordPagedQuery, so
		// page 0 is sent as 0.
		parameters.put("page", String.valueOf(page));
		parameters.put("count", String.valueOf(count));
		
		// Same target mapping again. A target without a branch leaves dataType out of the paged
		// query.
		if(ExaminationTarget.BMI == target) {
			parameters.put("dataType", "bmi");
		} else if(ExaminationTarget.HR == target) {
			parameters.put("dataType", "hr");
		} else if(ExaminationTarget.BS == target) {
			parameters.put("dataType", "bs");
		} else if(ExaminationTarget.BP == target) {
			parameters.put("dataType", "bp");
		} else if(ExaminationTarget.BO == target) {
			parameters.put("dataType", "ox");
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestExaminationRecordPagedQuery()
	
	/**
	 * 请求查询指定时间范围内的检查记录
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param target
	 *            检查类型
	 * @param start
	 *            开始时间毫秒数
	 * @param end
	 *            终止时间毫秒数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestExaminationRecordStatQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, ExaminationTarget target, long start, long end, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/query.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		parameters.put("method", "queryStat");
		// The range is sent as given, as in the queryAll variant. Both bounds are in milliseconds.
		parameters.put("startTime", String.valueOf(start));
		parameters.put("endTime", String.valueOf(end));
		
		// Same target mapping as requestExaminationRecordPagedQuery. A target without a branch
		// sends no dataType.
		if(ExaminationTarget.BMI == target) {
			parameters.put("dataType", "bmi");
		} else if(ExaminationTarget.HR == target) {
			parameters.put("dataType", "hr");
		} else if(ExaminationTarget.BS == target) {
			parameters.put("dataType", "bs");
		} else if(ExaminationTarget.BP == target) {
			parameters.put("dataType", "bp");
		} else if(ExaminationTarget.BO == target) {
			parameters.put("dataType", "ox");
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestExaminationRecordStatQuery()
	
	/**
	 * 查询健康建议
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param target
	 *            检查类型
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHealthSuggestionQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, ExaminationTarget target, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/health/hSugguest.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		
		// This mapping also covers ECG, sent as ed, which is the same name
		// requestHealthIndexStatQuery uses. BO is again ox. A null target leaves itemCode unset.
		if(ExaminationTarget.BMI == target) {
			parameters.put("itemCode", "bmi");
		} else if(ExaminationTarget.HR == target) {
			parameters.put("itemCode", "hr");
		} else if(ExaminationTarget.BS == target) {
			parameters.put("itemCode", "bs");
		} else if(ExaminationTarget.BP == target) {
			parameters.put("itemCode", "bp");
		} else if(ExaminationTarget.BO == target) {
			parameters.put("itemCode", "ox");
		} else if(ExaminationTarget.ECG == target) {
			parameters.put("itemCode", "ed");
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHealthSuggestionQuery()
	
	/**
	 * 请求查询科学饮食建议
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestFoodAdviceQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/health/fSugguest.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestFoodAdviceQuery()
	
	/**
	 * 请求查询健身计划
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestExcisePlanQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/health/sPlan.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestExcisePlanQuery()
	
	/**
	 * 请求查询运动计步数据
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestExciseDataQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/health/stepData.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestExciseDataQuery()
	
	/**
	 * 请求月度健康档案
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param time
	 *            查询月份时间毫秒数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHealthMonthlyProfileQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, long time, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/health/hCheckData.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// The monthly and yearly queries share hCheckData, and queryType picks the span. time
		// gives the month as milliseconds.
		parameters.put("queryType", "month");
		parameters.put("time", String.valueOf(time));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHealthMonthlyProfileQuery()
	
	/**
	 * 请求年度健康档案
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param time
	 *            查询年份时间毫秒数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHealthYearlyProfileQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, long time, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/health/hCheckData.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// Same endpoint as the monthly query. Here time gives the year as milliseconds.
		parameters.put("queryType", "year");
		parameters.put("time", String.valueOf(time));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHealthYearlyProfileQuery()
	
	/**
	 * 请求查询健康指数(看一眼)
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestCheckExaminationScore(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/oneCheck.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestCheckExaminationScore()
	
	/**
	 * 请求查询常用功能
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestFavoriteFunctionsQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/queryMenu.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestFavoriteFunctionsQuery()
	
	/**
	 * 请求更新常用功能
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param functionsString
	 * 			 常用功能代码
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestFavoriteFunctionsUpdate(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String functionsString, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/user/menuEdit.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// The function codes are sent as one string under menu, in whatever format the caller
		// built. Nothing is split or checked here.
		parameters.put("menu", functionsString);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestFavoriteFunctionsUpdate()
	
	/**
	 * 请求查找医生
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param searchBy
	 * 			搜索方式
	 * @param keyword
	 * 			搜索关键字
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestDoctorSearch(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String searchBy, String keyword, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/doctor/search.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		// by selects the search mode and keyword is sent unchanged. Both are passed through as
		// given.
		parameters.put("by", searchBy);
		parameters.put("keyword", keyword);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestDoctorSearch()
	
	/**
	 * 请求查询医生详情
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param doctorId
	 * 			医生ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestDoctorDetail(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String doctorId, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/doctor/detail.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		parameters.put("doctorId", doctorId);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestDoctorDetail()
	
	/**
	 * 请求雇佣医生
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param doctorId
	 * 			医生ID
	 * @param costId
	 * 			雇佣所花费用ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestEmployDoctor(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String doctorId, String costId, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/doctor/employ.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("doctorId", doctorId);
		// costId picks the fee option. employ and employchange take identical fields and differ
		// only in path.
		parameters.put("costId", costId);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestEmployDoctor()
	
	/**
	 * 请求更换雇佣医生
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param doctorId
	 * 			目标医生ID
	 * @param costId
	 * 			雇佣所花费用ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestEmployDoctorChange(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String doctorId, String costId, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/doctor/employchange.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("doctorId", doctorId);
		// Same fields as requestEmployDoctor. Here doctorId is the doctor being switched to.
		parameters.put("costId", costId);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestEmployDoctorChange()
	
	/**
	 * 请求运动建议查询
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 *            请求标识
	 */
	public static final void requestSportsAdviceQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/sports/suggestion.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestSportsAdviceQuery()
	
	/**
	 * 请求问卷填写状态查询
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param qids
	 * 			查询问卷ID列表
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestQuestionnaireStatusQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, List<String> qids, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/questionnaire/query.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		JSONArray array = new JSONArray();
		// A null list is sent as an empty JSON array, []. Otherwise the ids keep list order, so a
		// list of a and b becomes ["a","b"].
		if(qids != null) {
			for(String qid : qids) {
				array.put(qid);
			}
		}
		// The whole id list travels as one form field holding JSON text, not as repeated fields.
		parameters.put("qids", array.toString());
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestQuestionnaireStatusQuery()
	
	/**
	 * 请求问卷提交
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param qid
	 * 			 问卷ID
	 * @param allAnswers
	 * 			问卷答案数据
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestQuestionnaireSubmit(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String qid, JSONArray allAnswers, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/questionnaire/submit.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("qid", qid);
		// allAnswers must not be null. It is turned into JSON text and sent in a single form
		// field.
		parameters.put("allAnswers", allAnswers.toString());
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestQuestionnaireSubmit()
	
	/**
	 * 请求查询已经与患者存在联系的医生列表（包括到期以及未到期的）
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestRelatedDoctorsQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/doctor/employed.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestRelatedDoctorsQuery()
	
	/**
	 * 请求查询订单支付状态
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param orderId
	 * 			订单标识
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestOrderStatusQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String orderId, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/order/status.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put("token", token);
		// orderId is sent as given. The payment status comes back in the response string.
		parameters.put("orderId", orderId);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestOrderStatusQuery()
	
	/**
	 * 请求更新收藏指标数据
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param favoriteIndexes
	 * 			 收藏指标数据
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestFavoriteIndexesUpdate(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, JSONArray favoriteIndexes, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/user/favoriteIndexes.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// favoriteIndexes must not be null. It is sent as JSON text in one form field, replacing
		// nothing on this side.
		parameters.put("favoriteIndexes", favoriteIndexes.toString());
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestFavoriteIndexesUpdate()
	
	/**
	 * 请求获取健康指标统计数据
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param healthIndex
	 * 			健康指标类
	 * @param timeCategory
	 *            时间分类
	 * @param self
	 * 			  是否用户自身数据
	 * @param userId
	 * 			用户ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHealthIndexStatQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Class<? extends HealthIndex> healthIndex, TimeUnit timeCategory, boolean self, int userId, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/user/healthindex.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(5);
		parameters.put("token", token);
		// timeCategory must not be null. Its toString text is sent as is, so renaming the constant
		// or overriding toString changes the request.
		parameters.put("timeCategory", timeCategory.toString());
		// The server names these two indexes ed and ox instead of using the lowercased simple
		// class name, so they are matched before the generic rule. The match compares full class
		// names. Only ECG and BO themselves take these branches; any other class, including a
		// subclass of either, falls through to the generic rule. healthIndex must not be null,
		// because getName is called on it here before any branch is chosen.
		if(ECG.class.getName().equals(healthIndex.getName())) {//特殊情况下，服务端健康指标值为ed
			parameters.put("healthIndex", "ED".toLowerCase());
		} else if(BO.class.getName().equals(healthIndex.getName())) {//特殊情况下，服务端健康指标值为ox
			parameters.put("healthIndex", "OX".toLowerCase());
		} else {
			// Every other index is sent as its lowercased simple class name. For example, a class
			// named HR goes out as hr. Renaming such a class changes the value the server
			// receives.
			parameters.put("healthIndex", healthIndex.getSimpleName().toLowerCase());
		}
		// self is always sent, as the text true or false.
		parameters.put("self", String.valueOf(self));
		// userId is added only when asking for someone else's data. When self is true, the userId
		// argument is ignored entirely.
		if(self == false) {//非用户自身数据
			parameters.put("userId", String.valueOf(userId));
		}
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestHealthIndexStatQuery()
	
	/**
	 * 请求查询健康报告建议数据
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param self
	 * 			  是否用户自身数据
	 * @param familyId
	 * 			家庭成员ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHealthReportQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, boolean self, String familyId, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/health/suggestion.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		// type tells the server whose health data to report: self for the user, family for a
		// family member.
		if(self) {//选取用户自身健康数据
			parameters.put("type", "self");
		} else {//选择家庭成员健康数据
			parameters.put("type", "family");
		}
		// familyId is put in both cases, including when self is true.
		parameters.put("familyId", familyId);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
	}//requestHealthReportQuery()
	
	/**
	 * 请求查询心电数据列表
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param page
	 *            请求页，0-index
	 * @param limit
	 *            每页显示数
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestEDDataListQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int page, int limit, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/open/data/edQuery.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		// Same shift as in requestScoresQuery: page 0 goes out as 1, and page 2 as 3.
		parameters.put("page", String.valueOf(page + 1));//0-index -> 1-first page
		parameters.put("count", String.valueOf(limit));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestEDDataListQuery()
	
	/**
	 * 请求查询心电数据分析
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param id
	 * 			 心电数据唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestECGDataAnalysisQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/ecg/analysis.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		parameters.put("id", id);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestECGDataAnalysisQuery()
	
	/**
	 * 请求上传图片形式的病例资料
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param content
	 *            图片文件内容（BASE64）
	 * @param suffix
	 *            图片文件后缀名
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicalRecordFileUpload(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String content, String suffix, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		// The upload has its own path, separate from the medicalrecord modes. content is Base64
		// text and suffix is the file extension.
		url.append(appServiceUrl).append("/patient/assist/medicalrecordupload.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("content", content);
		parameters.put("suffix", suffix);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicalRecordFileUpload()
	
	/**
	 * 请求查询病例资料
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicalRecordsQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicalrecord.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// medicalrecord.htm serves four modes on one path. query sends only mode, add adds body,
		// change adds body and id, and remove adds id.
		parameters.put("mode", "query");
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicalRecordsQuery()
	
	/**
	 * 请求添加病例资料
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			病例资料Json数据
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicalRecordAdd(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicalrecord.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "add");
		// body is JSON text passed through unchanged. It is not parsed here.
		parameters.put("body", body);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicalRecordAdd()
	
	/**
	 * 请求更新病例资料
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			病例资料Json数据
	 * @param id
	 * 			病例资料唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicalRecordChange(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicalrecord.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		parameters.put("mode", "change");
		// change needs both the full body and the record's int id, which is sent as decimal text.
		parameters.put("body", body);
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicalRecordChange()
	
	/**
	 * 请求删除病例资料
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param id
	 * 			病例资料唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicalRecordRemove(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicalrecord.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "remove");
		// remove sends only the id. No body is involved.
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicalRecordRemove()
	
	/**
	 * 请求上传图片形式的急救卡
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param content
	 *            图片文件内容（BASE64）
	 * @param suffix
	 *            图片文件后缀名
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHelpCardFileUpload(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String content, String suffix, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		// As with the medical record upload, content is Base64 text and suffix is the extension.
		// This path is separate from the helpcard modes.
		url.append(appServiceUrl).append("/patient/assist/helpcardupload.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("content", content);
		parameters.put("suffix", suffix);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHelpCardFileUpload()
	
	/**
	 * 请求查询急救卡
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requesHelpCardsQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/helpcard.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// helpcard.htm uses the same four modes as medicalrecord.htm. query sends only mode.
		parameters.put("mode", "query");
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requesHelpCardsQuery()
	
	/**
	 * 请求添加急救卡
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			急救卡Json数据
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHelpCardAdd(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/helpcard.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "add");
		parameters.put("body", body);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHelpCardAdd()
	
	/**
	 * 请求更新急救卡
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			急救卡Json数据
	 * @param id
	 * 			急救卡唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHelpCardChange(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/helpcard.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		parameters.put("mode", "change");
		// change sends the new body together with the card's int id as decimal text.
		parameters.put("body", body);
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHelpCardChange()
	
	/**
	 * 请求删除急救卡
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param id
	 * 			急救卡唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestHelpCardRemove(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/helpcard.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "remove");
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestHelpCardRemove()
	
	/**
	 * 请求查询用药计划
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requesMedicinePlansQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicine.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// medicine.htm follows the same mode scheme. query sends only mode, and add, change and
		// remove add body, id or both.
		parameters.put("mode", "query");
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requesMedicinePlansQuery()
	
	/**
	 * 请求添加用药计划
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			用药计划Json数据
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicinePlanAdd(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicine.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "add");
		parameters.put("body", body);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicinePlanAdd()
	
	/**
	 * 请求更新用药计划
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			用药计划Json数据
	 * @param id
	 * 			用药计划唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicinePlanChange(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicine.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		parameters.put("mode", "change");
		// change sends the new JSON body together with the plan's int id.
		parameters.put("body", body);
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicinePlanChange()
	
	/**
	 * 请求删除用药计划
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param id
	 * 			用药计划唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestMedicinePlanRemove(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/medicine.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "remove");
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestMedicinePlanRemove()
	
	/**
	 * 请求查询定时关注
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requesTimerAttentionsQuery(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/timerattention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put("token", token);
		// timerattention.htm follows the same mode scheme as the other assist endpoints.
		parameters.put("mode", "query");
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requesTimerAttentionsQuery()
	
	/**
	 * 请求添加定时关注
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			定时关注Json数据
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestTimerAttentionAdd(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/timerattention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "add");
		parameters.put("body", body);
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestTimerAttentionAdd()
	
	/**
	 * 请求更新定时关注
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param body
	 * 			定时关注Json数据
	 * @param id
	 * 			定时关注唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestTimerAttentionChange(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, String body, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/timerattention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put("token", token);
		parameters.put("mode", "change");
		// change sends the new JSON body together with the entry's int id as decimal text.
		parameters.put("body", body);
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestTimerAttentionChange()
	
	/**
	 * 请求删除定时关注
	 * 
	 * @param executor
	 *            请求任务执行器
	 * @param appServiceUrl
	 *            应用服务地址
	 * @param responseListener
	 *            HTTP响应接收处理器
	 * @param errorListener
	 *            请求失败处理器
	 * @param token
	 *            凭证ID
	 * @param id
	 * 			定时关注唯一ID
	 * @param requestTag
	 * 			请求标识
	 */
	public static final void requestTimerAttentionRemove(VolleyTool executor,
			String appServiceUrl,
			Listener<String> responseListener, ErrorListener errorListener, String token, int id, Object requestTag) {
		StringBuilder url = new StringBuilder("");
		url.append(appServiceUrl).append("/patient/assist/timerattention.htm");
		
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put("token", token);
		parameters.put("mode", "remove");
		parameters.put("id", String.valueOf(id));
		
		executor.requestString(RequestMethod.POST, 
				url.toString(), 
				parameters,
				responseListener,
				errorListener,
				requestTag);
		
	}//requestTimerAttentionRemove()

}//HttpRPC
