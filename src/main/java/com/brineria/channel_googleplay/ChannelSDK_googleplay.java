/*
 * Implements the Google Play channel for the payment framework. It reports the channel name and
 * version, receives lifecycle callbacks, opens external links and runs in-app review. Initalize
 * must run first, because it stores the ChannelStoreManager that getCurrentActivity, getIntent and
 * isSandboxEnabled read. It then builds the PaymentController, loads the IAP config from the
 * gpc.bin asset through BinReader, records whether billing is available, and creates the
 * IapCheckout that onResume uses to re-query purchases. The config is cached in mConfig, and
 * getConfig reloads it only while it is still null.
 */
package com.brineria.channel_googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.channel_googleplay.data.BinReader;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.channel_googleplay.social.SocialLinker;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.appreview.IAppReviewCompleteListener;
import com.brineria.gameworks_payment_java.appreview.RateOption;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gwjniutils.gwcoreutils.GWCoreUtils;
import com.brineria.gwjniutils.gwcoreutils.apk.GWApkUtils;
import com.brineria.gwjniutils.gwcoreutils.ui.MaterialDialog;

/**
 * 渠道SDK接口的Google Play实现
 */
public class ChannelSDK_googleplay extends BaseGameCenterChannel2 {
    /** The Constant DEBUG_TAG. */
    public static final String DEBUG_TAG = "ChannelSDK_googleplay";

    /** 初始化 */
    boolean isInitalized = false;

    /** 父StoreManager. */
    private ChannelStoreManager parentStoreManager;

    /** The Context. */
    Context mApplicationContext;

    /** The checkout. */
    private IapCheckout mCheckout;

    /** Google支付控制器. */
    private PaymentController mPaymentController;

    /** The m config. */
    private AppIapConfig mConfig = null;

    /** Open社交链接中间类 */
    private SocialLinker mSocialLinker;

    /** 判断GooglePlay Billing服务是否可以用(通过判断配置文件gpc.bin是否存在来确定). */
    private boolean misBillingAvaliable = true;

    @Override
    public String getChannelName() {
        return ChannelSDKConst.ChannelName;
    }

    @Override
    public String getChannelVersion() {
        return ChannelSDKConst.ChannelVersion;
    }

    /**
     * 判断GooglePlay Billing服务是否可以用(通过判断配置文件gpc.bin是否存在来确定).
     *
     * @return  Google Play Billing可用返回true，否则false
     */
    public boolean isBillingAvaliable() {
        // Starts true and only Initalize changes it, so calls made before initialization report
        // billing as available.
        return misBillingAvaliable;
    }

    @Override
    public void onApplicationCreate(Application application) {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }


    @Override
    public void Initalize(ChannelStoreManager storeManager) {
        // Repeated calls return here, so the store manager, controller and checkout are set up
        // once per instance.
        if (isInitalized) {
            return;
        }

        GLog.Log(DEBUG_TAG, "Initalize ChannelSDK_googleplay");

        isInitalized = true;
        // Must be stored before the next line, because getCurrentActivity reads the current
        // activity through this manager.
        parentStoreManager = storeManager;
        mApplicationContext = getCurrentActivity().getApplicationContext();
        // Created before getConfig, which takes the activity for asset loading from this
        // controller.
        mPaymentController = new PaymentController(this);
        GLog.Log(DEBUG_TAG, "init PaymentController");

        // A null config means reading gpc.bin threw. A decoded file that doesn't start with '{'
        // still yields a non-null empty config, so billing is marked available but createBilling
        // then fails on its empty LCKey.
        if (this.getConfig() == null) {
            GLog.LogError("init PaymentController...fail, configs is null");
            misBillingAvaliable = false;
        } else {
            misBillingAvaliable = true;
        }

        // May be null, so getBilling and onResume callers must handle that.
        mCheckout = createBilling();
    }

    /**
     * 生成IapCheckout.
     */
    private IapCheckout createBilling() {
        // Reuses the cached config, or loads it if it is still null.
        mConfig =  getConfig();
        IapCheckout checkout = null;

        if (mConfig == null) {
            GLog.LogError("[IAP]createBilling fail. assets目录未制作gpc.bin配置文件或系统不支持google play服务");
            return checkout;
        }

        // Catches the non-JSON case, where BinReader returns a default config whose LCKey is
        // empty.
        if (mConfig == null || TextUtils.isEmpty(mConfig.LCKey)) {
            GLog.LogError("[IAP]createBilling fail. public key is empty.");
            return checkout;
        }

        GLog.Log("[IAP]createBilling...");
        try {
            // Construction failures are swallowed and reported as a null checkout, the same result
            // as a missing config.
            checkout = new IapCheckout(getCurrentActivity());
        } catch (Exception e) {
            e.printStackTrace();
            checkout = null;
        }

        return checkout;
    }

    /**
     * 获取AppIapConfig配置信息.
     */
    public AppIapConfig getConfig() {
        // Loading is retried on every call while the cache is empty; once a config is stored it is
        // never reloaded.
        if (mConfig == null) {
            try {
                BinReader reader = new BinReader();
                // Needs mPaymentController to exist. Read or decode errors, or a missing
                // controller, throw here, are caught below and leave mConfig null.
                reader.readBinary(mPaymentController.getActivity(), BinReader.fileName);
                mConfig = reader.getConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mConfig;
    }

    /**
     * 获取Google Play.
     *
     * @return Google Play billing
     */
    public IapCheckout getBilling(){
        return mCheckout;
    }

    /**
     * 获取加载的配置信息.
     */
    public AppIapConfig getIapConfig() {
        return getConfig();
    }

    @Override
    public Intent getIntent() {
        // Returns null rather than throwing when the manager has no current activity;
        // parentStoreManager itself must already be set by Initalize.
        if (parentStoreManager.getCurrentActivity() != null) {
            return parentStoreManager.getCurrentActivity().getIntent();
        } else {
            return null;
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return parentStoreManager.getCurrentActivity();
    }

    @Override
    public BasePaymentController getPaymentController() {
        // Created lazily so callers running before Initalize still get a controller; Initalize
        // later replaces it with a new one.
        if (mPaymentController == null) {
            mPaymentController = new PaymentController(this);
        }

        return  mPaymentController;
    }

    @Override
    public void SetEnvironment() {
        // mPaymentController is non-null only after Initalize or getPaymentController has run.
        mPaymentController.SetEnvironment();
    }

    @Override
    public boolean isSandboxEnabled() {
        return parentStoreManager.isSandboxEnabled();
    }

    @Override
    public ChannelStoreManager getStoreManager() {
        return parentStoreManager;
    }

    @Override
    public void openHPLink(String uriLink)
    {
        // The linker is created and initialized on first use and reused afterwards.
        if(mSocialLinker == null) {
            mSocialLinker = new SocialLinker();
            mSocialLinker.initialize(this);
        }
        // Lowercasing is only for matching the scheme and suffix; the original uriLink is what
        // gets opened. A null link throws here.
        String lowerUriLink = uriLink.toLowerCase();

        if ((lowerUriLink.startsWith("http://") || lowerUriLink.startsWith("https://")) && lowerUriLink.endsWith(".apk")) {
            GLog.Log("[openHPLink] Http Link" + uriLink);
        } else if(lowerUriLink.startsWith("http://")
                || lowerUriLink.startsWith("https://")
                || lowerUriLink.startsWith("market://")) {
            GLog.Log("[openHPLink] Http Link" + uriLink);
            mSocialLinker.showHttpUrl(uriLink);
        }
        else if (lowerUriLink.startsWith("weixin://")) {
            GLog.LogError("[openHPLink] Special Weixin Link" + uriLink +"暂不支持这种链接格式");
        } else {
            GLog.LogError("[openHPLink] 错误的url, 无法解析。" + uriLink);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(DEBUG_TAG, "onDestroy()");

        try {
            // Errors during disposal, including a null controller when Initalize never ran, are
            // caught so teardown continues.
            mPaymentController.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.i(DEBUG_TAG, "onPause()");
    }

    @Override
    public void onResume() {
        Log.i(DEBUG_TAG, "onResume()");
        // Purchases are re-queried on every resume; the query is skipped when no checkout was
        // created.
        if(getBilling()!= null) {
            getBilling().queryPurchases();
        }
    }

    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart()");
    }

    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");
    }

    /** 按下返回键时退出应用. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed and quits the application; any other key returns false so
        // default handling proceeds.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                GWCoreUtils.execApplicationQuit();
                return true;
        }
        return false;
    }

    /** 请求应用内评价，失败时显示评分对话框.
     * @param activity  parent activity
     * @param listener listener
     */
    public void doAppReview(final Activity activity, final IAppReviewCompleteListener listener,RateOption option) {
        GLog.LogError("Open App Review");

        // The in-app review can only be launched with the ReviewInfo this request yields, so the
        // request comes first.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    GLog.LogWarning("review return");
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The launch uses a fresh ReviewManager from the factory, with the same
                    // activity that was passed in.
                    Task<Void> flow = ReviewManagerFactory.create(activity).launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The listener receives true once the launch task completes; the
                            // failure listener below only logs.
                            GLog.LogWarning("review complete");
                            if (listener != null) {
                                listener.onComplete(true);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            GLog.LogError("ReviewManager rate fail");
                        }
                    });
                } else {
                    // There was some problem, fall back to the rate dialog.
                    if (task.getException() instanceof RuntimeExecutionException) {
                        // Only a RuntimeExecutionException is read for an error code; other
                        // exceptions skip this log line but still reach the dialog.
                        RuntimeExecutionException exception = (RuntimeExecutionException) task.getException();

                        GLog.LogError("reviewErrorCode:" + exception.getErrorCode());
                    }
                    // The dialog is built through runOnUiThread on the store manager's current
                    // activity, not on the activity argument.
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRateDialog(listener);
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // The complete listener above has already shown the rate dialog for this failure.
                GLog.LogError("ReviewManager request fail");
            }
        });
    }

    private void showRateDialog(final IAppReviewCompleteListener listener){
        // Both buttons dismiss the dialog before reporting to the listener.
        final MaterialDialog dialog = new MaterialDialog(getCurrentActivity());
        dialog.setCanceledOnTouchOutside(true)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                dialog.dismiss();
                                if (listener != null) {
                                    // Reports true before the store page is started, so the
                                    // listener fires even if starting the activity fails.
                                    listener.onComplete(true);
                                }

                                Intent intentToRate = createIntentForGooglePlay(getCurrentActivity());
                                getCurrentActivity().startActivity(intentToRate);
                            }
                        }
                )
                .setNegativeButton(R.string.rate_dialog_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                dialog.dismiss();
                                if (listener != null) {
                                    // Declining reports false and opens nothing.
                                    listener.onComplete(false);
                                }
                            }
                        }
                );
    }

    // Opens the store page, in the Google Play app when it is installed
    static Intent createIntentForGooglePlay(final Context context) {
        // The app's own package name selects which store listing to open.
        final String PACKAGE_NAME = context.getPackageName();

        final Intent intent = new Intent(Intent.ACTION_VIEW, getGooglePlay(PACKAGE_NAME));
        // Pinning the Play Store package makes the Play app handle the link; otherwise any app
        // that handles the web URL can.
        if (GWApkUtils.isAppOnDevice(context, GOOGLE_PLAY_PACKAGE_NAME)) {
            intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
        }
        return intent;
    }

    private static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    static Uri getGooglePlay(final String packageName) {
        // A null package yields a null Uri, and the intent then carries no data.
        if (packageName == null) {
            return null;
        }
        return Uri.parse(GOOGLE_PLAY + packageName);
    }

}
