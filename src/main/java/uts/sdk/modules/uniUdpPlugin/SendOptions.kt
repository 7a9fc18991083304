package uts.sdk.modules.uniUdpPlugin

import io.dcloud.uts.UTSArray

/**
 * 发送选项
 */
open class SendOptions {
	/**
	 * 目标地址（IP 或域名）
	 */
	var address: String = ""

	/**
	 * 目标端口
	 */
	var port: Number = 0

	/**
	 * 发送数据
	 */
	var data: UTSArray<Number> = UTSArray()
}
