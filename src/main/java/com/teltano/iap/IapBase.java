package com.teltano.iap;

/**
 * 基类
 */
public abstract class IapBase {
}
