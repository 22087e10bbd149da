/*
 * Test host Activity under Robolectric. On create it takes the single IAPWrapper listener slot and
 * queues every pay result. It passes activity results on to the shared GoogleWrapper and lets
 * tests wait by running the main looper.
 */
package com.elravik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elravik.framework.GoogleWrapper;
import com.elravik.framework.IAPWrapper;
import com.elravik.framework.InterfaceIAP;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The example host: takes pay results from IAPWrapper and routes activity results to GoogleWrapper.
 */
public class HostActivity extends Activity implements IAPWrapper.PayResultListener {

    public record Result(InterfaceIAP plugin, int code, String msg) {
    }

    /**
     * A thread-safe queue, so results can be added from any thread while the test thread polls.
     */
    private final BlockingQueue<Result> mResults = new LinkedBlockingQueue<Result>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAPWrapper.setPayResultListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onPayResult(InterfaceIAP plugin, int code, String msg) {
        mResults.add(new Result(plugin, code, msg));
    }

    public Result awaitResult() throws Exception {
        // poll gives null while the queue is empty, so await keeps looping; each call takes the
        // oldest result.
        return await(mResults::poll);
    }

    /** Runs the main looper until done gives a value, 10 s at the most. */
    public <T> T await(Callable<T> done) throws Exception {
        // 1000 rounds with a 10 ms sleep make the 10 s; idle runs the tasks waiting on the paused
        // main looper, such as service connections and posted results.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = done.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came in 10 s");
    }
}
