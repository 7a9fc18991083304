package uts.sdk.modules.uniUdpPlugin

import io.dcloud.uts.UTSArray

/**
 * UDP 消息事件
 */
open class UDPMessageEvent {
	/**
	 * 接收到的数据
	 */
	var data: UTSArray<Number> = UTSArray()

	/**
	 * 远程地址（IP）
	 */
	var remoteAddress: String = ""

	/**
	 * 远程端口
	 */
	var remotePort: Number = 0

	/**
	 * 数据是否已解密
	 */
	var decrypted: Boolean = false

	/**
	 * 匹配到的项目 ID
	 */
	var matchedProjectId: String = ""
}
