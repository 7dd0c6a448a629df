/*
 * Sends HTTP requests and downloads through NoHttp's shared queues and turns the server's JSON
 * envelope, an integer statusCode plus a resultInfo payload, into an ApiResult. Each group of
 * request and downloadRequest overloads ends in one builder. Its callbacks parse a string body
 * with parse, or stream the saved file through downloadParse, then call Listener.onSucceed with
 * the typed payload or Listener.onFailed with an ApiResult. Transport failures become local codes
 * in the 90s, chosen by timeout type and network availability. Listener's default onFailed turns a
 * status code into a localized toast and logs out on the relogin code.
 */
package com.syrovia.cloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzMD5;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.net.DzNetUtil;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.error.TimeoutError;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器反馈结果
 */
public class ApiResult {
	/**
	 * 请求失败
	 */
	public static final int StatusCode_Exception = 1; // 异常失败
	public static final int StatusCode_ErrorParam = 2; // 参数错误
	/**
	 * Only 0 counts as success in the callbacks below; any other statusCode, known here or not, is
	 * routed to onFailed.
	 */
	public static final int StatusCode_Success = 0; // 操作成功
	public static final int StatusCode_ServiceMaintenance = 7; // 服务器维护
	public static final int StatusCode_WrongPassword = 10; // 登录密码不正确
	public static final int StatusCode_NeedUpgrade = 9; // 客户端版本过低，不能登录
	public static final int StatusCode_NeedFactory = 11; // 非厂商账号不能登录
	public static final int StatusCode_NoPublicVisit = 12; // 设备不存在公开访问权限
	public static final int StatusCode_NeedRelogin = 19; // 请求的账号与登录账号不一致，请重新登录
	public static final int StatusCode_InvalidObj = 20; // 操作的对象不合法
	public static final int StatusCode_InvalidFile = 21; // 操作的文件不合法
	public static final int StatusCode_DuplicateName = 30; // 名称重复，无法完成操作
	public static final int StatusCode_SamePassword1 = 31; // 新密码与旧密码不能相同
	public static final int StatusCode_SamePassword2 = 32; // 新密码与旧密码不能相同
	public static final int StatusCode_Registerd = 33; // 手机号码已经注册
	public static final int StatusCode_Email_Registerd = 34; // 邮箱已经注册
	public static final int StatusCode_InvalidCertification = 29; // 用户未认证
	public static final int StatusCode_InvalidPhoneNumber = 15; // 手机号无效
	public static final int StatusCode_InvalidPhoneNuber2 = 61; // 手机号无效（也不是邮箱）
	public static final int StatusCode_InvalidEmail = 63; // 无效的邮箱
	public static final int StatusCode_VerificationCodeMismatched = 6; // 验证码错误
	public static final int StatusCode_InvalidVerifyCode = 69; //验证码无效（手机号或邮箱）
	public static final int StatusCode_VerifyCodeTimeout = 68; //验证码超时
	public static final int StatusCode_PhoneNumberNotChanged = 24; // 新手机号码不能和原手机号码相同
	public static final int StatusCode_NotSupportVerifyPhoneNumber = 62; // 暂不支持该手机号
	public static final int StatusCode_MailboxNotFound = 96; // 邮箱未找到

	/**
	 * RequestTimeout, NetRequestFailed, NetNotAvailable and NetWrongCode are assigned by the
	 * callbacks in this class from transport results, not read from a server reply.
	 */
	public static final int StatusCode_RequestTimeout = 92; // 请求超时
	public static final int StatusCode_NetRequestFailed = 91; // 网络请求失败
	public static final int StatusCode_NetNotAvailable = 90; // 网络不可用
	public static final int StatusCode_NetWrongCode = 93; // 非200返回值
	public static final int StatusCode_OtherError = 99; // 其它失败

	/**
	 * 操作执行情况码
	 */
	public int statusCode;
	/**
	 * 结果信息。根据请求而定为对应的对象。完成失败时可能返回错误信息（String类型）
	 */
	public Object resultInfo;

	/**
	 * Payload type that downloadParse decodes resultInfo into when the status is
	 * StatusCode_Exception. Inside this class the name shadows java.lang.Exception, which is why
	 * the callbacks write java.lang.Exception in full.
	 */
	public static class Exception extends Base {
		@JSONField
		public String message;

		@JSONField
		public String stackTrace;
	}

	/**
	 * GET with no parameters.
	 */
	public static <T> Request<String> request(String url, Class<T> resultType, final Listener<T> listener) {
		return request(url, (Map<String, String>) null, RequestMethod.GET, resultType, listener);
	}

	public static <T> Request<String> request(String url, Base obj, Class<T> resultType, final Listener<T> listener) {
		return request(url, obj, RequestMethod.POST, resultType, listener);
	}

	/**
	 * A null obj leaves params null, so no parameters are added; otherwise the fields are
	 * flattened as strings through Base.fieldsToMap.
	 */
	public static <T> Request<String> request(String url, Base obj, RequestMethod method, Class<T> resultType, final Listener<T> listener) {
		Map<String, String> params = null;
		if (obj != null) {
			params = new HashMap<>();
			obj.fieldsToMap(params);
		}
		return request(url, params, method, resultType, listener);
	}

	public static <T> Request<String> request(String url, Map<String, String> params, Class<T> resultType, final Listener<T> listener) {
		return request(url, params, RequestMethod.POST, resultType, listener);
	}

	/**
	 * Builds a string request, applies the shared parameters through RequestUtil and enqueues it
	 * on the NoHttp singleton queue. Returns the request so the caller can cancel it, or null if
	 * any step throws, in which case the listener may never be called.
	 */
	public static <T> Request<String> request(String url, Map<String, String> params, RequestMethod method, final Class<T> resultType, final Listener<T> listener) {
		try {
			Request<String> request = NoHttp.createStringRequest(url, method);
			RequestUtil.unifyRequestParams(request, true);
			// An empty map is skipped just like null.
			if (params != null && params.size() > 0) {
				request.add(params);
			}
			// Forces a network fetch without consulting NoHttp's cache.
			request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);

			if (listener != null) {
				// Stored before enqueueing, so Listener.getRequest already returns it inside
				// onStart.
				listener.mRequest = request;
			}

			RequestQueue requestQueue = NoHttp.getRequestQueueInstance();
			// The what value is always 1 and none of the callbacks read it.
			requestQueue.add(1, request, new OnResponseListener<String>() {
				@Override
				public void onStart(int what) {
					if (listener != null) {
						listener.onStart();
					}
				}

				@Override
				public void onSucceed(int what, Response<String> response) {
					if (listener != null) {
						// Any HTTP status other than 200 that reaches onSucceed is reported as
						// StatusCode_NetWrongCode, with the Response object as resultInfo.
						if (response == null || response.responseCode() != 200) {
							// 请求失败
							ApiResult apiResult = new ApiResult(StatusCode_NetWrongCode, response);
							listener.onFailed(apiResult);
						} else {
							// parse returns null for a body that is not JSON or has no statusCode;
							// that case falls to the final else and becomes StatusCode_Exception
							// carrying the raw Response.
							ApiResult apiResult = ApiResult.parse(response.get(), resultType);
							if (apiResult != null && apiResult.statusCode == StatusCode_Success) {
								// 请求成功
								T resultInfo = null;
								try {
									resultInfo = (T) apiResult.resultInfo;
								} catch (Throwable e) {
									// The replacement has StatusCode_Exception, so the else-if
									// below does not report the same failure a second time.
									apiResult = new ApiResult(StatusCode_Exception, e.getMessage());
									listener.onFailed(apiResult);
								}
								// A success reply whose resultInfo is missing or converts to null
								// is still a failure: for example {"statusCode":0} with no
								// resultInfo reaches onFailed as StatusCode_Exception with the
								// Response.
								if (resultInfo != null) {
									listener.onSucceed(resultInfo);
								} else if (apiResult.statusCode == StatusCode_Success) {
									listener.onFailed(new ApiResult(StatusCode_Exception, response));
								}
							} else {
								// 请求失败
								listener.onFailed(apiResult != null ? apiResult : new ApiResult(StatusCode_Exception, response));
							}
						}
					}
				}

				@Override
				public void onFailed(int what, Response<String> response) {
					if (listener != null) {
						java.lang.Exception exception = null;
						if (response != null) {
							exception = response.getException();
						}
						// Timeouts are recognized first. Other errors are split by whether the
						// device currently reports a network: 91 when it does, 90 when it does
						// not.
						if (exception instanceof SocketTimeoutException || exception instanceof TimeoutError) {
							listener.onFailed(new ApiResult(StatusCode_RequestTimeout, response));
						} else {
							if (DzNetUtil.isNetworkAvailable(DzApplication.getContext())) {
								listener.onFailed(new ApiResult(StatusCode_NetRequestFailed, response));
							} else {
								listener.onFailed(new ApiResult(StatusCode_NetNotAvailable, response));
							}
						}
					}
				}

				@Override
				public void onFinish(int what) {
				}
			});
			return request;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Defaults to no resumed range and deleting any old file at the same path first.
	 */
	public static <T> DownloadRequest downloadRequest(String url, String fileFolder, String fileName, final Class<T> resultType, final Listener<T> listener) {
		return downloadRequest(url, fileFolder, fileName, false, true, resultType, listener);
	}

	/**
	 * Writes the reply body to fileFolder/fileName, then parses it from disk. Unlike request, this
	 * does not set the listener's mRequest, so getRequest does not return the download request.
	 * Returns null if setup throws.
	 */
	public static <T> DownloadRequest downloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld, final Class<T> resultType, final Listener<T> listener) {
		try {
			DownloadRequest request = NoHttp.createDownloadRequest(url, fileFolder, fileName, isRange, isDeleteOld);
			RequestUtil.unifyRequestParams(request, 60000);

			DownloadQueue downloadQueue = NoHttp.getDownloadQueueInstance();
			downloadQueue.add(1, request, new DownloadListener() {
				@Override
				public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
					if (listener != null) {
						listener.onStart();
					}
				}

				@Override
				public void onCancel(int what) {
				}

				@Override
				public void onProgress(int what, int progress, long fileCount, long speed) {
				}

				@Override
				public void onFinish(final int what, final String fileName) {
					if (listener != null) {
						// Parsing runs on a new thread, so download results reach onSucceed and
						// onFailed on that thread. The file is deleted right after parsing,
						// whatever the outcome.
						new Thread(new Runnable() {
							@Override
							public void run() {
								ApiResult apiResult = ApiResult.downloadParse(fileName, resultType);
								DzFile.delete(fileName);
								if (apiResult != null) {
									if (apiResult.statusCode == StatusCode_Success) {
										// 请求成功
										T resultInfo = null;
										try {
											resultInfo = (T) apiResult.resultInfo;
										} catch (Throwable e) {
											// As with string requests, the replaced status keeps
											// the else-if below from reporting the same failure
											// twice.
											apiResult = new ApiResult(StatusCode_Exception, e.getMessage());
											listener.onFailed(apiResult);
										}
										if (resultInfo != null) {
											listener.onSucceed(resultInfo);
										} else if (apiResult.statusCode == StatusCode_Success) {
											// A success with a null payload fails with
											// StatusCode_Exception and an empty message.
											listener.onFailed(new ApiResult(StatusCode_Exception, ""));
										}
									} else {
										// 请求失败
										listener.onFailed(apiResult);
									}
								} else {
									// downloadParse returns null when the file can't be read or
									// does not hold a JSON object.
									apiResult = new ApiResult(StatusCode_Exception, "");
									listener.onFailed(apiResult);
								}
							}
						}).start();
					}
				}

				@Override
				public void onDownloadError(int what, java.lang.Exception exception) {
					if (listener != null) {
						// Same classification as the string request's onFailed, but resultInfo is
						// the exception message instead of the Response.
						if (exception instanceof SocketTimeoutException || exception instanceof TimeoutError) {
							listener.onFailed(new ApiResult(StatusCode_RequestTimeout, exception.getMessage()));
						} else {
							if (DzNetUtil.isNetworkAvailable(DzApplication.getContext())) {
								listener.onFailed(new ApiResult(StatusCode_NetRequestFailed, exception.getMessage()));
							} else {
								listener.onFailed(new ApiResult(StatusCode_NetNotAvailable, exception.getMessage()));
							}
						}
					}
				}
			});
			return request;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Callback base with no-op or default behavior; subclasses override only the steps they need.
	 */
	public static class Listener<T> {
		/**
		 * Filled in by request before enqueueing; downloadRequest leaves it as it was.
		 */
		protected Request<String> mRequest;

		public Request<String> getRequest() {
			return mRequest;
		}

		/**
		 * 正在进行请求
		 */
		public void onStart() {
		}

		/**
		 * 请求成功
		 */
		public void onSucceed(T resultInfo) {
		}

		/**
		 * 请求失败。子类如果返回false则表明子类自行处理后续消息提示
		 * 如果返回true，但是使用的obtainFailedMessage()返回不为空，则显示obtainFailedMessage()返回的内容
		 * 否则使用程序默认显示
		 */
		public boolean needShowErrorToast(ApiResult apiResult) {
			// Returning false suppresses the default toast entirely.
			return true;
		}

		/**
		 * 子类可以实现项目需要的内容，返回null表明使用程序默认的反馈
		 */
		public String obtainFailedMessage(ApiResult apiResult) {
			// A non-empty return replaces the status-based text; null or empty falls back to it.
			return null;
		}

		/**
		 * 请求失败
		 */
		public void onFailed(ApiResult apiResult) {
			// Message precedence is a non-empty obtainFailedMessage result, then the string for a
			// listed code, then general_net_error formatted with the code. For example, code 7 has
			// no case and yields general_net_error with 7; 15, 63 and 69 fall to the default the
			// same way.
			if (apiResult != null && needShowErrorToast(apiResult)) {
				String message = obtainFailedMessage(apiResult);
				if (DzString.isEmpty(message)) {
					switch (apiResult.statusCode) {
					case StatusCode_WrongPassword: // 登录密码不正确
						message = DzResource.getString(R.string.DzDataController_api_error_wrong_password);
						break;
					case StatusCode_NeedUpgrade: // 客户端版本过低，不能登录
						message = DzResource.getString(R.string.DzDataController_app_needs_upgrade);
						break;
					case StatusCode_NeedFactory: // 非厂商账号不能登录
						message = DzResource.getString(R.string.DzDataController_api_error_need_factory);
						break;
					case StatusCode_NoPublicVisit: // 设备不存在公开访问权限
						message = DzResource.getString(R.string.DzDataController_api_error_no_public_visit);
						break;
					case StatusCode_NeedRelogin: // 请求的账号与登录账号不一致，请重新登录
						// The logout runs only while the default message is being chosen. A
						// non-empty obtainFailedMessage, needShowErrorToast returning false, or an
						// overridden onFailed all skip it.
						LoginManager.logout();
						message = DzResource.getString(R.string.DzDataController_api_error_need_relogin);
						break;
					case StatusCode_InvalidObj: // 操作的对象不合法
						message = DzResource.getString(R.string.DzDataController_api_error_invalid_obj);
						break;
					case StatusCode_InvalidFile: // 操作的文件不合法
						message = DzResource.getString(R.string.DzDataController_api_error_invalid_file);
						break;
					case StatusCode_InvalidCertification: // 用户未认证
						message = DzResource.getString(R.string.api_error_invalid_certification);
						break;
					case StatusCode_InvalidPhoneNuber2: // 手机号无效（也不是邮箱）
						message = DzResource.getString(R.string.DzDataController_api_error_invalid_phone_number);
						break;
					case StatusCode_DuplicateName: // 名称重复，无法完成操作
						message = DzResource.getString(R.string.DzDataController_api_error_duplicate_name);
						break;
					case StatusCode_SamePassword1: // 新密码与旧密码不能相同
					case StatusCode_SamePassword2: // 新密码与旧密码不能相同
						message = DzResource.getString(R.string.DzDataController_invalid_password);
						break;
					case StatusCode_NetNotAvailable: // 网络不可用
						message = DzResource.getString(R.string.dzview_msg_not_open_network);
						break;
					case StatusCode_RequestTimeout: // 请求超时
						message = DzResource.getString(R.string.net_request_timeout);
						break;
					default:
						message = DzResource.getString(R.string.general_net_error, apiResult.statusCode);
						break;
					}
				}
				// Called on whichever thread invoked onFailed; for downloads that is the parsing
				// thread.
				DzToast.show(message);
			}
		}
	}

	/**
	 * Used by parse and downloadParse, which fill the fields afterwards; statusCode starts at 0,
	 * the same value as StatusCode_Success.
	 */
	public ApiResult() {
		super();
	}

	public ApiResult(int statusCode, Object resultInfo) {
		this.statusCode = statusCode;
		this.resultInfo = resultInfo;
	}

	/**
	 * A versioned list of comparable items. compareTo reports whether the version string, the
	 * items, both or neither differ.
	 */
	public static abstract class VersionItems<T extends Base.CBase> extends Base {
		@JSONField
		public String version;
		@JSONField
		public String defaultFontName;
		@JSONField
		public String defaultFontNameF;
		@JSONField
		public String language;
		@JSONField
		public String versionL;
		@JSONField
		public String type;
		@JSONField
		public List<T> items = new ArrayList<>();

		/**
		 * A null target counts as BothChanged. Only version and items take part; language, type
		 * and the font names are ignored. For example, equal versions with one item reporting
		 * ContentChanged give union(Equal, ContentChanged) = ContentChanged.
		 */
		public CResult compareTo(VersionItems<T> to) {
			if (to == null) {
				return CResult.BothChanged;
			}
			return CBase.union(TextUtils.equals(version, to.version) ? CResult.Equal : CResult.VersionChanged, compareTo(items, to.items));
		}

		/**
		 * Null and empty lists are interchangeable: both empty gives Equal, and only one empty
		 * gives BothChanged, as do differing sizes. Otherwise items are paired by index, so a
		 * reordering counts as a change. The loop stops at the first BothChanged because union
		 * cannot leave that state.
		 */
		public static <T extends CBase> CResult compareTo(List<T> from, List<T> to) {
			if (from == null || from.isEmpty()) {
				if (to == null || to.isEmpty()) {
					return CResult.Equal;
				} else {
					return CResult.BothChanged;
				}
			}
			if (to == null || to.isEmpty()) {
				return CResult.BothChanged;
			}
			if (from.size() != to.size()) {
				return CResult.BothChanged;
			}

			CResult result = CResult.Equal;
			for (int i = 0; i < from.size(); i++) {
				T f = from.get(i);
				T t = to.get(i);
				// A null on both sides at the same index counts as equal.
				if (f == null) {
					if (t != null) {
						return CResult.BothChanged;
					}
				} else if (t == null) {
					return CResult.BothChanged;
				} else {
					result = CBase.union(result, f.compareTo(t));
					if (result == CResult.BothChanged) {
						return result;
					}
				}
			}

			return result;
		}
	}

	public static class Version extends Base {
		@JSONField
		public String version;
	}

	/**
	 * Returns null when the text isn't a JSON object, lacks statusCode, or the success payload
	 * fails to convert to resultClass.
	 */
	public static <T> ApiResult parse(String content, Class<T> resultClass) {
		JSONObject object = null;
		try {
			object = Base.parse(content);
			if (object == null || !object.containsKey("statusCode")) {
				return null;
			}
			ApiResult result = new ApiResult();
			result.statusCode = object.getIntValue("statusCode");
			if (result.statusCode == StatusCode_Success) {
				// Only a success converts resultInfo to resultClass; a missing resultInfo leaves
				// it null, which the callers report as a failure.
				result.resultInfo = object.getObject("resultInfo", resultClass);
			} else {
				// If this normalization throws, whatever resultInfo held at that point is kept and
				// the status is still returned.
				try {
					// For errors, resultInfo is reduced to readable text where possible. A string
					// stays as it is. An object is replaced by the value of a key matching message
					// in any case, if that value is a string, and is otherwise kept as the parsed
					// map. Example: {"statusCode":20,"resultInfo":{"Message":"bad"}} yields "bad".
					result.resultInfo = object.get("resultInfo");
					if (result.resultInfo instanceof String) {
						// 用非Exception的格式处理
						result.resultInfo = object.getString("resultInfo");
					} else if (result.resultInfo instanceof Map) {
						Map<String, Object> map = DzArrays.castMap(result.resultInfo, String.class, Object.class);
						if (map != null) {
							for (String k : map.keySet()) {
								if (DzString.equalsIgnoreCase(k, "message")) {
									Object v = map.get(k);
									if (v instanceof String) {
										result.resultInfo = v;
										return result;
									}
								}
							}
						}
					} else if (object.containsKey("Message") || object.containsKey("MessageDetail")) {
						// Used only when resultInfo is neither a string nor an object. A key that
						// is absent prints as null, e.g. only Message present gives
						// "MessageDetail：null".
						result.resultInfo = String.format("Message: %s\nMessageDetail：%s", object.get("Message"), object.get("MessageDetail"));
					}
				} catch (Throwable e) {
					// 解析错误信息失败时保留原始内容
				}
			}
			return result;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Streams the downloaded JSON object key by key instead of loading the whole text. statusCode
	 * must come before resultInfo in the file, because resultInfo is decoded according to the
	 * status read so far. If resultInfo comes first, statusCode is still 0 and the payload is
	 * decoded as resultClass. Any read or parse error yields null.
	 */
	public static <T> ApiResult downloadParse(String fileName, Class<T> resultClass) {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		JSONReader jsonReader = null;
		ApiResult result = null;
		try {
			try {
				fileReader = new FileReader(fileName);
				bufferedReader = new BufferedReader(fileReader);
				jsonReader = new JSONReader(bufferedReader);

				result = new ApiResult();

				jsonReader.startObject();
				while (jsonReader.hasNext()) {
					String key = jsonReader.readString();
					if ("statusCode".equals(key)) {
						result.statusCode = jsonReader.readInteger();
					} else if ("resultInfo".equals(key)) {
						if (result.statusCode == StatusCode_Success) {
							// With a null resultClass a generic fastjson value is read.
							result.resultInfo = resultClass != null ? jsonReader.readObject(resultClass) : jsonReader.readObject();
						} else if (result.statusCode == StatusCode_Exception) {
							// An exception status decodes into the nested Exception type with its
							// message and stackTrace.
							result.resultInfo = jsonReader.readObject(Exception.class);
						} else {
							try {
								// Other statuses expect a string; if it can't be read as one the
								// error is ignored and resultInfo stays null.
								result.resultInfo = jsonReader.readString();
							} catch (Throwable e) {
								// 忽略这个错误
							}
						}
					} else {
						// Values of other keys are read and discarded so the reader moves on to
						// the next key.
						jsonReader.readObject();
					}
				}
				jsonReader.endObject();
				// Each reader is set to null after closing so the finally block does not close it
				// again.
				fileReader.close();
				fileReader = null;
				bufferedReader.close();
				bufferedReader = null;
				jsonReader.close();
				jsonReader = null;
			} catch (Throwable e) {
				// 读取或解析失败时不返回结果
				result = null;
			}
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (jsonReader != null) {
					jsonReader.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * 对字符串进行密码Hash
	 */
	public static String hashPassword(String pwd) {
		// Null is hashed as the empty string. The value passed to DzMD5 is the password followed
		// by "@", so "abc" is hashed as "abc@".
		if (pwd == null) {
			pwd = "";
		}
		return DzMD5.getMD5(pwd + "@");
	}
}
