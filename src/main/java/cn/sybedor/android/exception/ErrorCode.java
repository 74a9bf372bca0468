package cn.sybedor.android.exception;

/**
 * Error codes are plain ints grouped by numeric range, so a code's category can be read from the
 * range it falls in. Each category's unknown error is the minimum of its range.
 */
public interface ErrorCode {
	/**
	 * Client runtime errors use 500000-500999. KssMaster throws 500003 (INVALID_PARAM) for bad
	 * arguments.
	 */
	public static final int ERR_MIN_RUNTIME = 500000;
	public static final int ERR_MAX_RUNTIME = 500999;
	/**
	 * Data parsing errors use 501000-501999.
	 */
	public static final int ERR_MIN_DATA = 501000;
	public static final int ERR_MAX_DATA = 501999;
	/**
	 * Server errors use 503000-503999, with the HTTP status as the offset. 503000 itself is thrown
	 * as the generic server failure when a request result carries no message.
	 */
	public static final int ERR_MIN_SERVER = 503000;
	public static final int ERR_MAX_SERVER = 503999;
	/**
	 * Network errors use 504000-504999.
	 */
	public static final int ERR_MIN_NETWORK = 504000;
	public static final int ERR_MAX_NETWORK = 504999;

	/**
	 * Server message codes use 200000-299999. Values below follow 200000 + status * 100 + n:
	 * MSG413_FILE_TOO_LARGE = 200000 + 41300 + 1 = 241301, and MSG507_OVER_SPACE = 250701.
	 */
	public static final int ERR_MIN_SERV_MSG = 200000;
	public static final int ERR_MAX_SERV_MSG = 299999;
	
	/**
	 * Local IO errors use 403000-403999. This is separate from the HTTP-403 server message codes
	 * at 2403xx.
	 */
	public static final int ERR_MIN_LOCAL_IO = 403000;
	/**
	 * This top value also serves as UNKNOW_ERR, so the generic unknown code lies inside the local
	 * IO range.
	 */
	public static final int ERR_MAX_LOCAL_IO = 403999;
	
	/* 未知错误错误码，按类别区分*/

	/**
	 * 应用层未知错误
	 */
	public static final int UNKNOW_ERR_RUNTIME = ERR_MIN_RUNTIME;
	/**
	 * 数据解析未知错误
	 */
	public static final int UNKNOW_ERR_DATA = ERR_MIN_DATA;
	/**
	 * 服务器返回未知错误
	 */
	public static final int UNKNOW_ERR_SERVER = ERR_MIN_SERVER;
	/**
	 * 网路层未知异常
	 */
	public static final int UNKNOW_ERR_NETWORK = ERR_MIN_NETWORK;
	
	/**
	 * 200 未知错误
	 */
	public static final int UNKNOW_ERR_SERV_MSG = ERR_MIN_SERV_MSG;
	
	/**
	 * IO层未知错误
	 */
	public static final int UNKNOW_ERR_LOCAL_IO = ERR_MIN_LOCAL_IO;

	/**
	 * 未知错误
	 */
	public static final int UNKNOW_ERR = ERR_MAX_LOCAL_IO;

	// ===========================================================
	// 错误码定义，分类别定义
	// ============================================================

	/**
	 * UNKNOW_ERR_RUNTIME 以下为从500000到500999
	 */

	/*
	 * 当前没有登陆或登陆状态丢失，需要重新登陆（会话key）
	 */
	public static final int MISS_USER_TOKEN = ERR_MIN_RUNTIME + 1;

	/**
	 * 参数为null
	 */
	public static final int NULL_PARAM = ERR_MIN_RUNTIME + 2;

	/**
	 * 无效的参数
	 */
	public static final int INVALID_PARAM = ERR_MIN_RUNTIME + 3;

	/**
	 * 当前条件下不适合进行本操作
	 */
	public static final int LIMIT_NO_SPACE = ERR_MIN_RUNTIME + 4;
	
	/**
	 * 运行环境不支持
	 */
	public static final int FRAMEWORK_UNSUPPORT = ERR_MIN_RUNTIME + 5;
	
	/**
	 * 没有设置数据解析器
	 */
	public static final int DATA_MISS_PARSER = ERR_MIN_RUNTIME + 6;
	
	/**
	 * 错误的数据解析结果
	 */
	public static final int BAD_DATA_PARSER = ERR_MIN_RUNTIME + 7;
	
	/**
	 * 当前运行状态不支持这个操作
	 */
	public static final int ILLEGAL_PROCESS = ERR_MIN_RUNTIME + 8; 
	
	/**
	 * 测试数据出错，即断言失败。
	 */
	public static final int INVALID_DATA = ERR_MIN_RUNTIME + 9;

	/**
	 * 以下从501000到501999
	 */

	/*
	 * 返回数据解析时不是json或者引导标识
	 */
	public static final int DATA_IS_NOT_JSON = ERR_MIN_DATA + 1;

	/**
	 * 返回数据解析时，字段的类型不在预期之中
	 */
	public static final int DATA_TYPE_INVALID = ERR_MIN_DATA + 3;

	/*
	 * 返回数据解析时数据类型太过分了，完全就不是啊
	 */
	public static final int DATA_UNSCHEDULE = ERR_MIN_DATA + 2;
	
	// For Download
	public static final int DATA_IS_EMPTY = ERR_MIN_DATA + 4;

	/**
	 * 503000 以上是服务器返回的异常
	 */
	public static final int SERV_ERR_202 = ERR_MIN_SERVER + 202;
	/**
	 * The offset equals the HTTP status code, e.g. 503000 + 404 = 503404 for SERV_ERR_404.
	 */
	public static final int SERV_ERR_400 = ERR_MIN_SERVER + 400;
	public static final int SERV_ERR_401 = ERR_MIN_SERVER + 401;
	public static final int SERV_ERR_403 = ERR_MIN_SERVER + 403;
	public static final int SERV_ERR_404 = ERR_MIN_SERVER + 404;
	public static final int SERV_ERR_406 = ERR_MIN_SERVER + 406;
	public static final int SERV_ERR_413 = ERR_MIN_SERVER + 413;
	public static final int SERV_ERR_500 = ERR_MIN_SERVER + 500;
	public static final int SERV_ERR_504 = ERR_MIN_SERVER + 504;
	public static final int SERV_ERR_507 = ERR_MIN_SERVER + 507;
	/**
	 * 599 stands for the 5xx family as a whole (503599), not a listed status. It still stays below
	 * 503999.
	 */
	public static final int SERV_ERR_5xx = ERR_MIN_SERVER + 599;

	/**
	 * 504000 以上是网络传输异常
	 */

	// Socket EINVAL during connect.
	public static final int NET_SOCKET_EINVAL = ERR_MIN_NETWORK + 22;

	/**
	 * ENETUNGREACHABLE- means you don't have a route to the host at all (as
	 * opposed to ECONNREFUSED which just means that the host doesn't have the
	 * port listed). For such situations, it's best to abort your connect attempt
	 * (instead of using select on a non-blocking socket, in which case it would
	 * time-out after waiting an inordinately long time).
	 */
	public static final int NET_SOCKET_ENETUNREACH = ERR_MIN_NETWORK + 101;
	
	/**
	 * ETIMEDOUT . Which means your 3-way handshake never completed. 
	 */
	public static final int NET_SOCKET_ETIMEDOUT = ERR_MIN_NETWORK + 110;
	
	/**
	 * ECONNREFUSED - which just means that the host doesn't have the port listed 
	 */
	public static final int NET_ECONNREFUSED = ERR_MIN_NETWORK + 111;

	/**
	 * EHOSTUNREACH - there is no route to the destination host 
	 */
	public static final int NET_SOCKET_EHOSTUNREACH = ERR_MIN_NETWORK + 113;

	/*
	 * read/write 超时
	 */
	public static final int NET_SOCKET_TIMEOUT = ERR_MIN_NETWORK + 400;

	/**
	 * Offsets 500 and 501 sit above the errno-numbered socket offsets (22 to 113) and the 400
	 * timeout offset, so they cannot clash with them.
	 */
	public static final int NET_ERROR_HTTP_PROTOCOL = ERR_MIN_NETWORK + 500;

	public static final int NET_ERROR_UNKNOW_HOST = ERR_MIN_NETWORK + 501;

	/**
	 * 200000一下是服务器消息提示，主要是在进行数据操作时，服务器还可以会响应的操作失败的原因。
	 * 虽然实际上这些错误在底层都会变成503xxx的HTTP响应
	 * 
	 * 这里存储的就是把这些真实信息提取出来的形式。而因为代码旧的变化不同，因此数值会和原来有不同
	 */
	// 以下错误码直接使用服务器定义数值

	/**
	 * 文件/目录已存在
	 */
	public static final int MSG200_FILE_EXIST = 220001;
	/**
	 * KLR接口请求失败
	 */
	public static final int MSG200_COMMIT_FAIL = 220008;
	/**
	 * *无访问权限
	 */
	public static final int MSG200_FORBIDDEN = 220009;
	/**
	 * *容量已用完
	 */
	public static final int MSG200_OVER_SPACE = 220010;
	/**
	 * *要放入/删除的目标目录不存在
	 */
	public static final int MSG200_TARGET_NOTEXIST = 220011;
	/**
	 * *设置文件STUB状态失败
	 */
	public static final int MSG200_STUB_FAIL = 220012;
	/**
	 * *文件名包含非法字符
	 */
	public static final int MSG200_UNSUPPORTED_CHAR = 220013;
	/**
	 * *数据操作失败
	 */
	public static final int MSG200_DATA_OPER_FAIL = 220014;
	/**
	 * *文件大小超出限制，或超出剩余空间
	 */
	public static final int MSG200_FILE_TOO_LARGE = 220015;

	/**
	 * 上传下载
	 */
	public static final int MSG200_BAD_PARAMS = 220050;
	public static final int MSG200_SERVER_EXCEPTION = 220051; // Danger
	public static final int MSG200_INVALID_CUSTOMERID = 220052; // Danger
	public static final int MSG200_INVALID_STOID = 220053;

	/**
	 * #define PT_STORAGE_REQUEST_ERROR 2001 #define
	 * PT_STORAGE_REQUEST_FAILED 2002
	 */
	public static final int MSG200_STORAGE_REQUEST_ERROR = 220054;
	public static final int MSG200_STORAGE_REQUEST_FAILED = 220055; // Danger

	/**
	 * *上传
	 */
	public static final int MSG200_ERR_CHUNK_OUT_OF_RANGE = 220056; // Danger
	/**
	 * The upload chunk codes run consecutively from 220056 to 220063. All of them stay below
	 * 220100, which is where the status-201 block would begin under the formula.
	 */
	public static final int MSG200_ERR_INVALID_UPLOAD_ID = 220057;
	public static final int MSG200_ERR_INVALID_CHUNK_POS = 220058; // Danger
	public static final int MSG200_ERR_INVALID_CHUNK_SIZE = 220059; // Danger
	public static final int MSG200_ERR_CHUNK_CORRUPTED = 220060;
	public static final int MSG200_ERR_BLOCK_CORRUPTED = 220061;
	public static final int MSG200_ERR_TOO_MANY_CURRENT_BLOCKS = 220062;
	public static final int MSG200_ERR_STORAGE_COMMIT_ERROR = 220063;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *用户名格式不合法
	 */
	public static final int MSG202_BAD_ACCOUNT_FORMAT = 220201;
	/**
	 * *用户名冲突
	 */
	public static final int MSG202_ACCOUNT_CONFLICT = 220202;
	/**
	 * *登录失败
	 */
	public static final int MSG202_LOGIN_FAIL = 220203;
	/**
	 * *授权码错误
	 */
	public static final int MSG202_BAD_OPENID = 220204;
	/**
	 * *验证码错误
	 */
	public static final int MSG202_WRONG_CODE = 220205;

	/**
	 * *无法创建kss云文件
	 */
	public static final int MSG202_CANNOT_MKROOT = 220206;
	/**
	 * *文件/目录已存在
	 */
	public static final int MSG202_FILE_EXIST = 220207;
	/**
	 * *文件不存在
	 */
	public static final int MSG202_FILE_NOT_EXIST = 220208;
	/**
	 * *文件/目录数量超出限制
	 */
	public static final int MSG202_FILE_TOO_MANY = 220209;
	/**
	 * *文件大小超出限制，或超出剩余空间
	 */
	public static final int MSG202_FILE_TOO_LARGE = 220210;
	/**
	 * *容量已用完
	 */
	public static final int MSG202_OVER_SPACE = 220211;
	/**
	 * *KLR接口请求失败
	 */
	public static final int MSG202_COMMIT_FAIL = 220212;
	/**
	 * *无访问权限
	 */
	public static final int MSG202_FORBIDDEN = 220213;
	/**
	 * *服务器维护
	 */
	public static final int MSG202_SERVER_DOWN = 220214;
	/**
	 * *访问码不合法
	 */
	public static final int MSG202_BAD_ACCESS_CODE = 220215;
	/**
	 * *访问码过长
	 */
	public static final int MSG202_LONG_ACCESS_CODE = 220216;
	/**
	 * *分享循环
	 */
	public static final int MSG202_CYCLE_SHARE = 220217;
	/**
	 * *绑定账号失败
	 */
	public static final int MSG202_ACCOUNT_BINDED = 220218;
	/**
	 * *文件路径过长
	 */
	public static final int MSG202_PATH_TOO_LONG = 220219;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *参数无效
	 */
	public static final int MSG400_BAD_PARAMS = 240001;
	/**
	 * *错误的请求（一般为api问题，不解决不可用）
	 */
	public static final int MSG400_BAD_REQEST = 240002;
	/**
	 * *错误的api调用（一般为api问题，不解决不可用）
	 */
	public static final int MSG400_BAD_API = 240003;
	/**
	 * *服务器错误[预留错误代码]
	 */
	public static final int MSG400_SERVER_ERR = 240004;
	/**
	 * *帐号系统服务错误
	 */
	public static final int MSG400_ACCOUNT_SERVER_ERR = 240005;
	/**
	 * *未知错误
	 */
	public static final int MSG400_UNKNOW_ERR = 240006;
	/**
	 * *向帐号系统请求失败（已尽量优化处理）
	 */
	public static final int MSG400_REQUEST_FAIL = 240007;

	/**
	 * *用户手机号已绑定酷盘账号，无法导入手机通讯录
	 */
	public static final int MSG400_MOBILE_BINDED = 240008;
	/**
	 * *短信发送失败
	 */
	public static final int MSG400_SEND_MSG_ERR = 240009; // Query Again Later
	/**
	 * *请求过多超过限制,请明天再试
	 */
	public static final int MSG400_MANY_REQUEST = 240010; // Query Again Next
															// Day
	/**
	 * *发送验证码过于频繁（30s以内重复发送）
	 */
	public static final int MSG400_FREQ_REQUEST = 240011; // Send Again Later

	/*
	 * *验证码错误
	 */
	public static final int MSG400_INVALID_CODE = 240012;
	/*
	 * *手机号格式错误
	 */
	public static final int MSG400_INVALID_MOBILE = 240013;
	/*
	 * *新密码为空
	 */
	public static final int MSG400_EMPTY_PASSWORD = 240014;
	/*
	 * *新密码过长
	 */
	public static final int MSG400_LONG_PASSWORD = 240015;
	/*
	 * *用户不存在
	 */
	public static final int MSG400_NOT_FOUND_USER = 240016;
	/*
	 * *设置密码失败
	 */
	public static final int MSG400_CANNOT_SET_PWD = 240017;
	/*
	 * *404错误 非法地址
	 */
	public static final int MSG400_NOT_REQUEST = 240018;
	/*
	 * *要求上传缩略图，但没有图源文件
	 */
	public static final int MSG400_FILE_NOT_EXIST = 240019;
	/**
	 * *验证码已过期
	 */
	public static final int MSG400_EXPIRED_CODE = 240020;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *签名验证错误
	 */
	public static final int MSG401_BAD_SIGN = 240101;
	/**
	 * *重复nonce
	 */
	public static final int MSG401_REUSED_NONCE = 240102;
	/**
	 * *Consumer_Key拒绝服务
	 */
	public static final int MSG401_BAD_CONSUMER = 240103;
	/**
	 * *请求过期
	 */
	public static final int MSG401_REQUEST_EXPIRED = 240104;
	/**
	 * *认证方式不支持
	 */
	public static final int MSG401_AUTHMODE_UNSUPPORT = 240105;
	/**
	 * *auth_token过期
	 */
	public static final int MSG401_AUTH_EXPIRED = 240106;
	/**
	 * *本次API调用受限制
	 */
	public static final int MSG401_APICALL_LIMIT = 240107;
	/**
	 * *无API调用权限
	 */
	public static final int MSG401_NOAPI_PERMISSION = 240108;
	/**
	 * *无效的了验证码(非验证码错误)
	 */
	public static final int MSG401_BAD_VERIFER = 240109;
	/**
	 * *认证失败
	 */
	public static final int MSG401_AUTH_FAILED = 240110;
	/*
	 * *无效的TOKEN
	 */
	public static final int MSG401_INVALID_TOKEN = 240111;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *重复文件
	 */
	public static final int MSG403_FILE_EXIST = 240301; // same as
														// MSG202_FILE_EXIST,
														// but be
														// different in HTTP
	/**
	 * *无访问权限
	 */
	public static final int MSG403_FORBIDDEN = 240302;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *文件不存在
	 */
	public static final int MSG404_FILE_NOT_EXIST = 240401;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *文件/ 目录数量超出限制
	 */
	public static final int MSG406_FILE_TOO_MANY = 240601;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *文件大小超出限制,或超过用户剩余空间
	 */
	public static final int MSG413_FILE_TOO_LARGE = 241301;

	/**
	 * 以下错误码复用服务器定义数值
	 */

	/**
	 * *服务器内部错误
	 */
	public static final int MSG500_SERVER_ERR = 250001;
	/**
	 * *API逻辑错误
	 */
	public static final int MSG500_SERVER_API_ERR = 250002;
	/*
	 * *容量用完
	 */
	public static final int MSG507_OVER_SPACE = 250701;

	/**
	 * 以下是IO操作异常
	 */

	/**
	 * 本地读取介质时丢失文件
	 */
	public static final int IOERR_MISS_FILE = 403001;
	/**
	 * 文件已被改变
	 */
	public static final int IOERR_FILE_CHANGED = 403002;

	/*
	 * 读写权限不足
	 */
	public static final int IOERR_NO_PROMISSION = 403003;

	/*
	 * 没有剩余空间了
	 */
	public static final int IOERR_NO_SPACE = 403004;

}
