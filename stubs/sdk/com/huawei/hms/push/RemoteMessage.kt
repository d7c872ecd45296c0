// Stand-in for Huawei HMS push's data message: its key/value data.
package com.huawei.hms.push

class RemoteMessage(val data: Map<String, String>)
