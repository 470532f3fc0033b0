/*
 * Kinds of report, from None to QR code, ping and connection failures.
 */
package com.obtazo.swiftlink.mirror.core;

public enum ReportType{
    None,
    FailToGetValidInformationFromQRCode,    // 扫码无效等
    PingFailed,                             // 多次轮询ping都失败
    LostConnection,                         // 连接失败
}
