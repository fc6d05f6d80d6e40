package com.common.common.utils;

/**
 * 工具类常量
 */
public final class UtilsConstants {
}
