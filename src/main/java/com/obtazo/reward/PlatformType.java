/*
 * Chooses which RewardPlatform subclass the builder's factory creates, and Tapjoy is the only
 * type.
 */
package com.obtazo.reward;

/**
 *  广告平台类型
 */
public enum PlatformType {
    Tapjoy,
}
