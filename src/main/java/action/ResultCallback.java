package action;

//用于处理操作结果的回调
public interface ResultCallback {
    /**
     * extra is untyped; receivers must check its type before casting.
     */
    void onResult(boolean success,//表示操作是否成功
                  ActionResult actionResult,// 操作结果状态
                  Object extra);// 可能包含额外的信息或对象
}
