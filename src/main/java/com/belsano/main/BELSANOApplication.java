/*
 * Application subclass that publishes static accessors to itself and its context, wraps its base
 * context with MultiLanguages, and runs start-up initialisation in onCreate.
 */
package com.belsano.main;

import android.app.Application;
import android.content.Context;

import com.hjq.language.MultiLanguages;

public class BELSANOApplication extends Application {
    private static Context mAppContext;
    private static Application mApplication;

    private void NBApplicationInit(Context context) {
        //app初始化
        BelsaNoConfigLoader.init(context);
        //支持语言配置
        MultiLanguages.init(this);
        //统计工具初始化
        statisticsApplicationInit(context);
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static Application getApplication() {
        return mApplication;
    }


    private void statisticsApplicationInit(Context context) {
        // Statistics start only if the agreement flag is already stored as true when the process
        // starts.
        if (AgreementChecker.isAgreed(context)) {
            //仅在同意后初始化统计
            NBMsa.MsaInit(context);
            StatisticsManager.initAppsFlyer(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MultiLanguages.attach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are set before initialisation so code run during it can call
        // getAppContext, as isAgreed does when given a null context.
        mApplication = this;
        mAppContext = getApplicationContext();
        NBApplicationInit(mAppContext);
    }

}
