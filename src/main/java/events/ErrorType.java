package events;

/** Why a cast item failed: Error_LimitationOfRender when the renderer can't play it. */
public enum ErrorType {
    Unknow,
    Error_IO,
    Error_LimitationOfRender
}
