/*
 * Result codes that album tasks put in their events: OK means success, and every other value names
 * a kind of failure.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public enum DigitalAlbumError {
    OK,
    Network,
    NotEnoughSpace,
    PairDevice,
    GetPort,
    NoFiles,
    Failed,
    Cancel,
    Unpaired,
    UploadFileFailedWithMessage,
    InvalidParam,
    WriteFileFailed,
    NoPermission,
    CreateFileFailed,
    CreateFolderFailed,
    DeleteFileFailed,
    ParseJsonFail,
    PathNotExist,
    NetworkTimeOut,
    ServerClose
}
