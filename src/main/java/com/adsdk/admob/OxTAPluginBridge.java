/*
 * Forwards ad events to an optional plugin class through reflection, so the SDK runs whether or
 * not that plugin is packaged. The class is looked up once, when the singleton is built. Each
 * event then checks the remote switch, fetches the plugin's static INSTANCE and its trackEvent
 * method, adds lt_ad_value from OxAdSdkManager, and invokes the method.
 */
package com.adsdk.admob;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OxTAPluginBridge {
    public static volatile OxTAPluginBridge instance;

    public Class pluginClass;

    public OxTAPluginBridge() {
        try {
            // If the class is missing, pluginClass stays null and every trackEvent call returns
            // early.
            pluginClass = Class.forName("com.adsdk.oxtaplugin.OxTAPlugin");
        } catch (ClassNotFoundException e) {
            AdLogger.logDebug("OxTAPlugin not found");
        }
    }

    public static OxTAPluginBridge getInstance() {
        // 双重检查的单例获取
        if (instance == null) {
            synchronized (OxTAPluginBridge.class) {
                if (instance == null) {
                    instance = new OxTAPluginBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 上报广告事件
     * @param eventValue 广告数据
     */
    public void trackEvent(String eventName, Bundle eventValue) {
        //先判断后台是否开启打点
        if (!OxAdSdkManager.getInstance().isLogTaEvent()) {
            return;
        }

        if (pluginClass == null) {
            return;
        }

        try {

            Context context = OxAdSdkManager.getInstance().getContext();
            //获取插件的实例
            Field instanceField = pluginClass.getField("INSTANCE");
            // The field must be public and static, because getField finds only public members and
            // get(null) reads a static value. The method lookup that follows needs this exact
            // parameter list; a mismatch throws NoSuchMethodException, which is caught below.
            Object instance = instanceField.get(null);
            // 获取 trackEvent 方法
            Method trackEventMethod = pluginClass.getDeclaredMethod(
                    "trackEvent",
                    Context.class,
                    String.class,
                    Bundle.class);

            // The caller's bundle is changed in place. A null bundle throws NullPointerException,
            // which the catch below does not handle.
            eventValue.putDouble("lt_ad_value", OxAdSdkManager.getInstance().getLtAdValue());
            // 执行方法
            trackEventMethod.invoke(instance, context, eventName, eventValue);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Reflection failures and exceptions thrown inside the plugin are logged and dropped.
            AdLogger.logError("Internal error in OxTAPlugin:" + e);
        }
    }
}
