/*
 * Connects the UI to the bound MQTTService through a pair of Android Messengers. Outgoing requests
 * are packed into Bundles and sent on a new thread, which waits until the service is both bound
 * and connected. Replies from the service arrive on IncomingHandler. Depending on the action code,
 * it updates the queue, booking or quota singletons, reboots the device, reports status to
 * MainActivity, or passes reprint requests to a background HandlerThread that builds a Ticket and
 * prints it. The state is shared statically (mService, mIsBound, mContext), so doBindService must
 * run before any queued send can finish.
 */
package com.fenletor.usher.mqtt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.fenletor.common.ResponseListener;
import com.fenletor.common.Utils;
import com.fenletor.common.printer.PrinterAdapter;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.quota.QuotaListInstance;
import com.fenletor.usher.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTUIMessenger {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. It is volatile because
     * sender threads poll it while waiting.
     */
    static volatile Messenger mService;
    /**
     * Becomes true as soon as bindService is called, not when the connection arrives, so senders
     * also have to wait for mService.
     */
    static volatile boolean mIsBound;
    private static final String TAG = "MQTTUIMessenger";
    /**
     * Overwritten on every getInstance call, so the static handlers always act on the context
     * passed most recently.
     */
    private static Context mContext;

    private static ResponseListener mResponseListener;

    /**
     * These are the msg.what codes that IncomingHandler handles for messages coming from the
     * service.
     */
    public static final int MQTT_ACTION_UPDATE_APP = 1;
    public static final int MQTT_ACTION_REBOOT = 2;
    public static final int MQTT_ACTION_UPDATE_TICKET_PANEL = 3;
    public static final int MQTT_ACTION_REPRINT = 4;
    public static final int MQTT_ACTION_STATUS = 5;
    public static final int MQTT_ACTION_UPDATE_BOOKING_PANEL = 6;
    public static final int MQTT_ACTION_UPDATE_QUOTA_PANEL = 7;
    public static final int MQTT_ACTION_UPDATE_IVRS_STATUS  =8;

    /**
     * Bundle keys that the background handler reads to rebuild a Ticket for reprinting.
     */
    public static final String MQTT_PRINT_JOB_TOKEN = "token";
    public static final String MQTT_DATE = "date";
    public static final String MQTT_TIME = "time";
    public static final String MQTT_PPL = "ppl";
    public static final String MQTT_GROUP = "group";
    public static final String MQTT_TICKET_NO = "ticketNo";
    public static final String MQTT_FULL_TICKET_NO = "fullTicketNo";

    public static final String MQTT_QUEUE = "queue";
    public static final String MQTT_BOOKING = "booking";
    public static final String MQTT_QUOTA = "quota";

    private static volatile MQTTUIMessenger instance = null;

    /**
     * Creates the singleton lazily, but replaces the shared context on every call, including when
     * the instance already exists.
     */
    public static MQTTUIMessenger getInstance(Context at) {

        if(instance == null)
            instance = new MQTTUIMessenger();

        mContext = at;

        return instance;
    }



    /**
     * Handler of incoming messages from mService.
     */
    static class IncomingHandler extends Handler {

        private MQTTBackgroundHandlerThread backgroundThread;

        /**
         * Starts the print thread once per handler. Since mMessenger is a static field, this runs
         * when the class is initialised. The no-argument Handler constructor binds to that
         * thread's Looper, so the class must first be used on a thread that has one.
         */
        IncomingHandler() {
            backgroundThread =
                    new MQTTBackgroundHandlerThread("MQTTBackgroundHandlerThread");
            backgroundThread.start();
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle b = msg.getData();
                // Runs for every incoming message, including ignored codes, so the window wakes
                // and shows over the lock screen whenever the service sends anything.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }

                switch (msg.what) {
                    case MQTT_ACTION_UPDATE_APP:
                        break;
                    case MQTT_ACTION_REBOOT:
                        Utils.rebootDevice(mContext);
                        break;
                    case MQTT_ACTION_UPDATE_TICKET_PANEL://subscribed topic msg
                        // A missing key yields an empty string, which JSONObject rejects; the
                        // exception is caught below and the update is skipped.
                        String queue = b.getString("queue", "");
                        JSONObject queueBody = new JSONObject(queue);
                        QueueListInstance.getInstance().updateTicketList(queueBody);
                        break;
                    case MQTT_ACTION_REPRINT:
                        // Printing is done on the background thread
                        Message msg1 = new Message();
                        msg1.setData(b);
                        backgroundThread.handler.sendMessage(msg1);
                        break;
                    case MQTT_ACTION_STATUS:
                        if(mContext instanceof MainActivity) {
                            // A missing key reads as false. The status is only applied when the
                            // current context is MainActivity.
                            boolean status = b.getBoolean("status");
                            ((MainActivity) mContext).updateMqttStatus(status);
                        }

                        break;
                    case MQTT_ACTION_UPDATE_BOOKING_PANEL:
                        String booking = b.getString("booking","");
                        JSONObject bookingBody = new JSONObject(booking);
                        BookingListInstance.getInstance().updateBookingList(bookingBody);
                        break;
                    case MQTT_ACTION_UPDATE_QUOTA_PANEL:
                        String quota = b.getString("quota","");
                        JSONObject quotaBody = new JSONObject(quota);
                        QuotaListInstance.getInstance().setCustomQuotaList(quotaBody);
                        break;
                    case MQTT_ACTION_UPDATE_IVRS_STATUS:
                        // IVRS status uses the "queue" key like the ticket panel does, but it is
                        // parsed as a JSONArray instead of an object.
                        String ivrs = b.getString("queue", "");
                        JSONArray ivrsBody = new JSONArray(ivrs);
                        QueueListInstance.getInstance().updateIvrsStatus(ivrsBody);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, IncomingHandler.class.getSimpleName(), e);
            }
        }
    }

    /**
     * A HandlerThread at background priority. Its handler is only assigned once the looper is
     * prepared, which happens after start().
     */
    private static class MQTTBackgroundHandlerThread extends HandlerThread {

        Handler handler;

        public MQTTBackgroundHandlerThread(String name) {
            super(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        protected void onLooperPrepared() {
            handler = new Handler(this.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Build the ticket from the message and print it
                    Bundle b = msg.getData();
                    // Any key absent from the Bundle leaves the matching Ticket field null.
                    Ticket ticket = new Ticket();
                    ticket.setCreateDate(b.getString(MQTT_DATE));
                    ticket.setCreateTime(b.getString(MQTT_TIME));
                    ticket.setNumOfPeople(b.getString(MQTT_PPL));
                    ticket.setPrefix(b.getString(MQTT_GROUP));
                    ticket.setTicketNumber(b.getString(MQTT_TICKET_NO));
                    ticket.setFullTicketNo(b.getString(MQTT_FULL_TICKET_NO));
                    String token = b.getString(MQTT_PRINT_JOB_TOKEN);

                    PrinterAdapter.Companion.getShared().printTicket(token, ticket, null);
                }
            };
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final static Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Class for interacting with the main interface of the mService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Builds a Messenger from the binder, then registers with what 1 and replyTo set to
        // mMessenger, which tells the service where to deliver the incoming actions above.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the mService has been
            // established, giving us a Messenger to talk to it.
            mService = new Messenger(service);
            Log.d(TAG, "Attached.");
            try {
                // Register this client with the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the mService has crashed before we could
                // even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the mService has been
            // unexpectedly disconnected.
            mService = null;
            // Only mService is cleared. The binding stays registered, so later sends wait until the
            // system reconnects.
            Log.d(TAG, "Disconnected.");
        }
    };

    /**
     * Being static and synchronized, it lets only one sender run at a time, and a sender still
     * waiting blocks every later one. Polling is every 100 ms; for example, if the connection
     * arrives 350 ms after the first check, the loop sleeps four times, about 400 ms, before
     * sending.
     */
    private synchronized static void sendMessageToService(int action, Bundle b) {
        while(!mIsBound || mService == null){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checked again after the loop because onServiceDisconnected can clear mService in the
        // meantime.
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, action);
                    msg.replyTo = mMessenger;
                    msg.setData(b);
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Each request gets its own thread, so callers such as the UI thread return at once instead of
     * waiting for the binding.
     */
    private static void sendMessageThread(final int action, final Bundle b) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendMessageToService(action, b);
            }
        }).start();
    }

    /**
     * A replyWhat of 0 is passed when the caller doesn't need a specific reply code.
     */
    public void publishToBroker(String topic, String message){
        publishToBroker(topic, message, 0);
    }

    /**
     * Topic, message and replyWhat travel in the Bundle, and the service receives the request
     * under code 5.
     */
    public void publishToBroker(String topic, String message, int replyWhat){
        Bundle b = new Bundle();
        b.putString("topic", topic);
        b.putString("message", message);
        b.putInt("replyWhat", replyWhat);

        // publish to broker
        sendMessageThread(5, b);
    }

    /**
     * Sends an empty Bundle under MQTT_ACTION_STATUS, the same value (5) that publishToBroker
     * uses.
     */
    public void sendMqttStatus(){
        Bundle b = new Bundle();

        sendMessageThread(MQTTUIMessenger.MQTT_ACTION_STATUS, b);
    }

    public void ConnectToBroker(){
        Bundle b = new Bundle();
        // connect to broker
        sendMessageThread(6, b);
    }

    /**
     * Records the topics with MQTTTopicFactory first, then asks the service to subscribe using
     * code 3.
     */
    public void subscribeToBroker(String[] topic){
        MQTTTopicFactory instance = MQTTTopicFactory.getInstance(mContext);
        instance.appendTopic(topic);
        Bundle b = new Bundle();
        b.putStringArray("topic", topic);

        // subscribe to broker
        sendMessageThread(3, b);
    }

    public void unsubscribeToBroker(String[] topic){
        Bundle b = new Bundle();
        b.putStringArray("topic", topic);

        // unsubscribe from broker
        sendMessageThread(4, b);
    }

    /**
     * bindService connects asynchronously, so mIsBound is set before the connection exists.
     * Pending senders continue once onServiceConnected sets mService.
     */
    public void doBindService() {
        // Establish a connection with the mService.
        Log.d(TAG, "Binding.");
        mContext.bindService(new Intent(mContext,
                MQTTService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Sends an unregister message (what 2) only if a connection was received, then unbinds.
     * Nothing happens if the service was never bound.
     */
    public void doUnbindService() {
        if (mIsBound) {
            // If we have received the mService, and hence registered with
            // it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the mService
                    // has crashed.
                }
            }

            // Detach our existing connection.
            mContext.unbindService(mConnection);
            // After this, any new send waits until doBindService runs again.
            mIsBound = false;
        }
        Log.d(TAG, "Unbinding.");
    }

}
