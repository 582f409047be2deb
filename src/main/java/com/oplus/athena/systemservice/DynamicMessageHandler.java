/*
 * Forwards messages posted to a Handler to the AppEventBus singleton, first translating each
 * internal event code into a scene code from a fixed table built in the constructor. The scene
 * event runs on the looper's thread and carries the message's Bundle.
 */
package com.oplus.athena.systemservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import scene.AppEventBus;

public class DynamicMessageHandler extends Handler {
    private final SparseIntArray mCodeMap = new SparseIntArray();

    public DynamicMessageHandler(Looper looper) {
        super(looper);
        this.initCodeMap();
    }

    /**
     * Fixed code-to-scene table; for example 1001 is forwarded as scene 103. append also accepts
     * keys given out of ascending order, such as 1005 before 1003.
     */
    private void initCodeMap() {
        this.mCodeMap.append(1001, 103);
        this.mCodeMap.append(1002, 101);
        this.mCodeMap.append(1005, 102);
        this.mCodeMap.append(1003, 105);
        this.mCodeMap.append(1007, 109);
        this.mCodeMap.append(1004, 106);
        this.mCodeMap.append(1008, 104);
        this.mCodeMap.append(1006, 108);
        this.mCodeMap.append(1011, 112);
        this.mCodeMap.append(1012, 113);
        this.mCodeMap.append(1009, 110);
        this.mCodeMap.append(1010, 111);
        this.mCodeMap.append(1013, 116);
        this.mCodeMap.append(1014, 117);
        this.mCodeMap.append(1015, 118);
        this.mCodeMap.append(1016, 119);
        this.mCodeMap.append(1017, 200);
        this.mCodeMap.append(1018, 201);
    }

    @Override
    public void handleMessage(Message msg) {
        // The key check is needed because get returns 0 for an absent key, so unmapped codes would
        // otherwise be forwarded as scene 0.
        if (this.mCodeMap.indexOfKey(msg.what) < 0) {
            super.handleMessage(msg);
        } else {
            AppEventBus.getInstance().notifyScene(this.mCodeMap.get(msg.what), msg.getData());
        }

    }
}
