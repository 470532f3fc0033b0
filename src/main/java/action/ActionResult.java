/*
 * Enumerates the outcome states that a ResultCallback can report, and converts a jUPnP
 * ActionException into one of them. The exception's numeric error code is first resolved through
 * ErrorCode.getByCode, and that code's group then picks the state.
 */
package action;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;

/**
 * 列出所有可能的操作结果状态
 *
 */
public enum ActionResult {
    Ok,//  成功执行操作
    Unknown,// 未知错误
    InvalidParam,// 提供的参数无效
    InvalidOperation,// 尝试执行的操作无效
    DeviceOffline,// 设备不可用或处于离线状态
    DeviceNotSelected,// 未能选择到目标设备
    HttpServerFailed,// HTTP 服务器失败
    IllegalState,// 非法状态
    HttpError;// HTTP 错误

    /**
     * 将操作异常的错误码转换为相应的结果状态枚举值
     *
     * @param exception 指定类型的异常实例
     * @return 对应的结果状态，无法识别时为 Unknown
     */
    public static ActionResult fromException(ActionException exception) {
        // A null exception skips mapping and yields Unknown.
        if (exception != null) {
            // A numeric code with no matching ErrorCode gives null, so it falls through to
            // Unknown.
            ErrorCode code = ErrorCode.getByCode(exception.getErrorCode());
            if (code != null) {
                switch (code) {
                    case INVALID_CONTROL_URL:
                    case INVALID_SEQUENCE:
                    case SIGNATURE_MISSING:
                    case SIGNATURE_FAILURE:
                    case ACTION_NOT_AUTHORIZED:
                    case OPTIONAL_ACTION:
                    case INVALID_ACTION:
                        return InvalidOperation;
                    case ILLEGAL_MIME_TYPE:
                    case NO_SUCH_SESSION:
                    case NOT_ENCRYPTED:
                    case ARGUMENT_TOO_LONG:
                    case ARGUMENT_VALUE_OUT_OF_RANGE:
                    case ARGUMENT_VALUE_INVALID:
                    case INVALID_ARGS:
                        return InvalidParam;
                    case ACTION_FAILED:
                        // ACTION_FAILED is the only code that yields DeviceOffline.
                        return DeviceOffline;
                    case TRANSPORT_LOCKED:
                    case HUMAN_INTERVENTION_REQUIRED:
                    case OUT_OF_MEMORY:
                        return Unknown;
                }
            }
        }
        // This is reached for a null exception, an unresolved code, or any ErrorCode not listed in
        // the switch, which has no default. For example, INVALID_ARGS returns InvalidParam before
        // this point, while an unlisted code lands here.
        return Unknown;
    }

}
