/*
 * Looks up a channel by id synchronously by wrapping the asynchronous channel-list retrieval in a
 * latch. The interactor is scoped to the current profile's flow id, the callback stores the list
 * or, on error, an empty list, and the calling thread waits up to 500 ms before scanning the list
 * for a matching sequence.
 */
package app.media2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.interactor.ChannelListInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.BinderEntity;

public class MepChannelUtil {
    public static BinderEntity findById(long channelId) {
        ChannelListInteractorImpl interactor = new ChannelListInteractorImpl();
        interactor.setGroup(MyProfileInteractorImpl.getInstance().getFlowId(), null);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final AtomicReference<List<BinderEntity>> ref = new AtomicReference<>();
        interactor.retrieveChannels(new ResultCallback<List<BinderEntity>>() {
            @Override
            public void onSuccess(List<BinderEntity> result) {
                ref.set(result);
                countDownLatch.countDown();
            }

            @Override
            public void onError2(int errorCode, String message) {
                ref.set(new ArrayList<BinderEntity>());
                countDownLatch.countDown();
            }
        });

        try {
            // If the wait times out before a callback arrives, ref is still null and the method
            // returns null.
            countDownLatch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e("MEPChannelUtil", "Interrupted!");
            // Restores the interrupt flag so callers still see it.
            Thread.currentThread().interrupt();
        }

        List<BinderEntity> ret = ref.get();
        if (ret != null) {
            for (BinderEntity item : ret) {
                // Compares each channel's sequence number with channelId and returns the first
                // match.
                if (item.getSequence() == channelId) {
                    return item;
                }
            }
        }

        return null;
    }
}
