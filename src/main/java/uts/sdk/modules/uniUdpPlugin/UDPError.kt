package uts.sdk.modules.uniUdpPlugin

/**
 * UDP 错误信息
 */
open class UDPError {
	/**
	 * 错误码
	 */
	var code: Number = 0

	/**
	 * 错误描述
	 */
	var message: String = ""
}
