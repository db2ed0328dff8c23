/*
 * Turns the system's outgoing-call and phone-state broadcasts into four callbacks for subclasses.
 * An outgoing call is reported straight from its own broadcast. Ringing, off-hook and idle are
 * compared with the last state seen to tell an incoming call, an answer and an end. The static
 * lastState is shared by every receiver instance in the process, so a repeated state is dropped,
 * and the pair of previous and new state decides which callback runs.
 */
package calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Turns the phone-state and outgoing-call broadcasts into incoming, outgoing, answered and ended
 * calls. The system makes a new receiver for each broadcast, so the last state is static.
 */
public abstract class CallStateReceiver extends BroadcastReceiver {
    /**
     * Starts at idle, so the first ringing with a number reports an incoming call and a first idle
     * reports nothing.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            onOutgoingCall(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            return;
        }
        // Any other action is ignored.
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        int state;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
            // The system sends ringing once without the number and once with it (when the app may
            // read the call log): only the one with the number counts.
            if (number == null) {
                return;
            }
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else {
            // Unknown or missing state extras end here without touching lastState.
            return;
        }
        // A state sent again, such as a second ringing with the number, stops here, so each
        // callback fires once per change.
        if (state == lastState) {
            return;
        }
        // previous must be read before lastState is overwritten, because the off-hook branch needs
        // it.
        int previous = lastState;
        lastState = state;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            onIncomingCall(context, number);
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Off-hook after ringing answers an incoming call; from idle it is an outgoing call,
            // already told by the outgoing-call broadcast.
            if (previous == TelephonyManager.CALL_STATE_RINGING) {
                onCallAnswered(context);
            }
        } else {
            // Reached for idle after either ringing or off-hook, so a call that rang and was never
            // answered also gets onCallEnded.
            onCallEnded(context);
        }
    }

    protected abstract void onIncomingCall(Context context, String number);

    protected abstract void onOutgoingCall(Context context, String number);

    protected abstract void onCallAnswered(Context context);

    protected abstract void onCallEnded(Context context);
}
