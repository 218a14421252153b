/*
 * Keeps one shared, lazily created queue of custom toasts in first-in, first-out order. Each
 * thread that uses it sees its own list. ToastCustom checks the head through prevTop before
 * showing; its cancel removes the head with dequeue, then shows the new head if it is not yet
 * showing.
 */
package com.galrelia.smarthome.ui.toast;

import java.util.ArrayList;
import java.util.List;

public class ToastQueue {

    private static ToastQueue sInstance;

    /**
     * ThreadLocal gives every thread its own list, empty at first, so toasts queued on one thread
     * are never seen by another.
     */
    private final ThreadLocal<List<ToastCustom>> mQueue = new ThreadLocal<List<ToastCustom>>() {
        @Override
        protected List<ToastCustom> initialValue() {
            return new ArrayList<ToastCustom>();
        }
    };

    public static ToastQueue getInstance(){
        if(sInstance == null){
            synchronized (ToastQueue.class){
                if(sInstance== null)
                    sInstance = new ToastQueue();
            }
        }

        return sInstance;
    }

    public int sizeQuue(){
        if(mQueue == null || mQueue.get() == null) return 0;

        return mQueue.get().size();
    }

    public void enqueue(ToastCustom toast){
        if(toast == null)
            return;

        if(mQueue == null || mQueue.get() == null)
            return;

        // Only the last entry's message is compared: messages A, A keep one toast, but A, B, A
        // keep all three.
        if(!isExistLastQueue(toast)){
            mQueue.get().add(toast);
        }
    }

    public ToastCustom dequeue(){

        List<ToastCustom> queue = mQueue.get();

        if(mQueue == null || queue== null)
            return null;

        if(queue.size() > 0){
            // Taking index 0 keeps first-in, first-out order; an empty list returns null.
            ToastCustom deletedToast = queue.remove(0);

            return deletedToast;
        }

        return null;
    }

    public ToastCustom prevTop(){

        List<ToastCustom> queue = mQueue.get();

        if(mQueue == null || queue== null)
            return null;

        if(queue.size() > 0) {
            return queue.get(0);
        }

        return null;
    }

    public void clearQueue(){

        List<ToastCustom> queue = mQueue.get();

        if(mQueue == null || queue== null)
            return;

        if(queue.size() > 0)
            queue.clear();
    }

    public boolean isExistLastQueue(ToastCustom toastCustom){


        List<ToastCustom> queue = mQueue.get();


        if(toastCustom == null|| queue==null)
            return  false;

       String message = toastCustom.getMessage();

       String queueMessage = "";

       if(queue != null && queue.size() > 0) {
         queueMessage = queue.get(queue.size() - 1).getMessage();
         if (queueMessage.equals(message))
              return true;
        }

       return false;
    }
}
