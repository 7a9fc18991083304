package uts.sdk.modules.uniUdpPlugin

import io.dcloud.uts.UTSArray

/**
 * 广播选项
 */
open class BroadcastOptions {
	/**
	 * 目标端口
	 */
	var port: Number = 0

	/**
	 * 广播数据
	 */
	var data: UTSArray<Number> = UTSArray()
}
