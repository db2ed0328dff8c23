/*
 * Turns call-state callbacks from CallStateReceiver into commands for OverlayShowingService,
 * passed as intent extras. Incoming and outgoing calls start the overlay with the call type and
 * number when the matching "widget_data" switch is "yes", which is also the default when unset.
 * Answering a call sends "destroy"; ending one sends "destroy" for premium users and "showads" for
 * others. From Android 8.0 on, each command goes through startForegroundService, otherwise through
 * startService.
 */
package info.simpleapi.simpleapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import calls.CallStateReceiver;

public class CallReceiver extends CallStateReceiver {
    /**
     * A missing key counts as enabled; any stored value other than "yes" disables incoming
     * overlays.
     */
    private boolean isIncomingEnabled(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_data", Context.MODE_PRIVATE);
        String incomingEnabled = sharedPreferences.getString("incomingEnabled", "yes");
        return (incomingEnabled != null && incomingEnabled.equals("yes"));
    }

    /**
     * Only an exact "yes" counts as premium; the default when unset is "no".
     */
    private boolean isPremium(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("premium", Context.MODE_PRIVATE);
        String isPremium = sharedPreferences.getString("isPremium", "no");
        return (isPremium != null && isPremium.equals("yes"));
    }

    private boolean isOutgoingEnabled(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_data", Context.MODE_PRIVATE);
        String outgoingEnabled = sharedPreferences.getString("outgoingEnabled", "yes");
        return (outgoingEnabled != null && outgoingEnabled.equals("yes"));
    }

    /**
     * Both branches target the same service and differ only in the extra, which the service reads
     * to choose between closing its overlay and showing ads.
     */
    @Override
    protected void onCallEnded(Context context) {
        Intent loadAdsIntent;
        if(isPremium(context)) {
            loadAdsIntent = new Intent(context, OverlayShowingService.class);
            loadAdsIntent.putExtra("destroy", 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(loadAdsIntent);
            } else {
                context.startService(loadAdsIntent);
            }
        }else{
            loadAdsIntent = new Intent(context, OverlayShowingService.class);
            loadAdsIntent.putExtra("showads", 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(loadAdsIntent);
            } else {
                context.startService(loadAdsIntent);
            }
        }
    }

    @Override
    protected void onIncomingCall(Context context, String number) {
        if(isIncomingEnabled(context)) {
            showOverlay(context, "incoming", number);
        }
    }

    @Override
    protected void onCallAnswered(Context context) {
        // Sent whether or not an overlay was shown for this call.
        Intent stopServiceIntent = new Intent(context, OverlayShowingService.class);
        stopServiceIntent.putExtra("destroy", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(stopServiceIntent);
        } else {
            context.startService(stopServiceIntent);
        }
    }

    @Override
    protected void onOutgoingCall(Context context, String number) {
        if(isOutgoingEnabled(context)) {
            showOverlay(context, "outgoing", number);
        }
    }

    public void showOverlay (Context context, String callType, String number) {
        // Null numbers and numbers with * or #, such as "*100#" codes, are skipped, so no overlay
        // starts for them.
        if (number != null && !number.contains("*") && !number.contains("#")) {
            Intent serviceIntent = new Intent(context, OverlayShowingService.class);
            serviceIntent.putExtra("callType", callType);
            serviceIntent.putExtra("number", number);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
