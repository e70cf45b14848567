/*
 * Connects a Play Billing client on an AsyncTask and reports the final response code to a listener
 * once. onPreExecute records OK at once if the client is already ready; otherwise it starts a
 * connection whose callbacks set m_respCode and the two flags. doInBackground polls those flags
 * every 100 ms until the attempt ends, then returns the code, and onPostExecute passes it to the
 * listener. The usual call order is With(client).whenReady(listener), at most once per instance,
 * since an AsyncTask can execute only once.
 */
package com.brineria.android.billinghelper;

import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class ConnectAsyncTask extends AsyncTask<Void, Integer, Integer>
{
    private BillingClient m_client;

    private IConnectListener m_connectListener;

    /**
     * Set by the billing callbacks and read by the polling loop on the background thread;
     * isConnecting says whether the attempt is still in flight, and this flag says whether it
     * succeeded.
     */
    private boolean isIapServerConnected = false;

    private boolean isConnecting = false;
    /**
     * Result returned by doInBackground: OK when the client was already ready, otherwise whatever
     * the setup or disconnect callback stored.
     */
    private int m_respCode;

    public ConnectAsyncTask(BillingClient client, final IConnectListener connectListener)
    {
        m_connectListener = connectListener;
        m_client = client;
    }




    /**
     * Creates a task with no listener; whenReady supplies the listener before the task runs.
     */
    public static ConnectAsyncTask With( BillingClient client) { return new ConnectAsyncTask(client, null); }

    /**
     * Replaces any listener given to the constructor, then starts the task; a second call on the
     * same instance makes execute throw.
     */
    public void whenReady(final IConnectListener connectListener)
    {
        m_connectListener = connectListener;

        this.execute();
    }

    public boolean isReady() { return m_client.isReady(); }



    @Override
    protected void onPreExecute()
    {
        isConnecting = true;

        // Already connected, so startConnection is skipped and doInBackground returns OK without
        // waiting.
        if ( m_client.isReady() )
        {
            isConnecting = false;
            isIapServerConnected = true;
            m_respCode = BillingClient.BillingResponseCode.OK;
        }
        else
        {
            m_client.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    Log.w("ConnectAsyncTask", "onBillingSetupFinished: " + billingResult.getDebugMessage());
                    /**
                     * 해당 메서드는 구글 플레이와 연결이 되고 난 뒤 호출 된다
                     */
                    m_respCode = billingResult.getResponseCode();
                    isConnecting = false;
                    if ( m_respCode == BillingClient.BillingResponseCode.OK )
                        isIapServerConnected = true;
                    else
                        isIapServerConnected = false;
                }



                @Override
                public void onBillingServiceDisconnected()
                {
                    Log.w("ConnectAsyncTask", "onBillingServiceDisconnected");
                    // A disconnect reaches the listener as BILLING_UNAVAILABLE.
                    m_respCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                    isConnecting = false;
                    isIapServerConnected = false;
                }
            });
        }
    }



    @Override
    protected Integer doInBackground(Void... params)
    {

        if ( isIapServerConnected )
        {

        }
        else
        {
            // The do-while always sleeps at least once. It ends on success, or when isConnecting
            // turns false through failed setup, a disconnect or an interrupted sleep. Example: if
            // setup succeeds after 350 ms, the flags are checked after sleeps ending at 100, 200,
            // 300 and 400 ms, so the loop exits after four sleeps.
            do
            {
                waitGooglePlay();
            }
            while ( !isIapServerConnected && isConnecting );
        }

        return m_respCode;
    }



    @Override
    protected void onPostExecute(Integer result)
    {
        Log.w("ConnectAsyncTask", "async connection response:" + result);
        // The flag is set again from the returned code, so it matches what the listener receives.
        if ( result == BillingClient.BillingResponseCode.OK )
        {
            isIapServerConnected = true;
        }
        else
            isIapServerConnected = false;

        // Adds a 100 ms pause before the listener is notified.
        waitGooglePlay();

        // The listener is optional and may still be null if whenReady was given null.
        if ( m_connectListener != null )
            m_connectListener.onResponse( result );
    }

    @Override
    protected void onCancelled()
    {
        // Stops the polling loop, and ends the client connection only if this task saw it
        // connected.
        isConnecting = false;
        if ( isIapServerConnected )
        {
            isIapServerConnected = false;

            m_client.endConnection();
        }
    }





    void waitGooglePlay()
    {
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            // An interrupt marks the attempt finished, so the doInBackground loop exits instead of
            // waiting again.
            isConnecting = false;
        }
    }
}
