package com.obtazo.swiftlink.mirror.dlna.eventbus;

public enum Events$ErrorType {
        Unknow,
        Error_IO,  //网络上或者是文件的问题
        Error_LimitationOfRender   //渲染器上的限制
    }
