/*
 * Holds a process-wide enabled flag and a fixed SDK version string; the flag is public, so direct
 * writes bypass setEnabled.
 */
package com.quararex.asr.recoginition;

/**
 * SDK状态 
 * 
 */
public final class SdkState {
	/** 是否启动状态 */
    public static boolean enabled = false;

    /**
     * 获得SDK版本号
     * 
     * @return SDK版本号
     */
    public static String getVersion() {
        // A constant literal, not read from any build setting.
        return "1.0.0";
    }

    /**
     * 设置开启状态
     * 
     * @param enabled true：开启 false：关闭
     */
    public static void setEnabled(boolean enabled) {
        SdkState.enabled = enabled;
    }

    /**
     * 获取SDK的启动状态 
     * 
     * @return true：启动 false：停止
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
