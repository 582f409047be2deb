/*
 * Translates worker-thread message codes into scene codes and forwards each one, with the
 * message's data bundle, to AppEventBus.
 */
package com.oplus.athena.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import scene.AppEventBus;

public class MessageCodeHandler extends Handler {

    /**
     * Maps message codes to scene codes and is fixed in the constructor. For example, what 3
     * becomes scene 8, and what 108 becomes scene 106.
     */
    private final SparseIntArray codeMap = new SparseIntArray();

    public MessageCodeHandler(Looper looper) {
        super(looper);
        initCodeMap();
    }

    private void initCodeMap() {
        // append also accepts keys given out of order, falling back to a sorted insert, so lookups
        // work even though these keys are unsorted.
        codeMap.append(1, 3);
        codeMap.append(2, 1);
        codeMap.append(5, 2);
        codeMap.append(3, 8);
        codeMap.append(8, 12);
        codeMap.append(9, 13);
        codeMap.append(4, 9);
        codeMap.append(7, 6);
        codeMap.append(107, 7);
        codeMap.append(103, 4);
        codeMap.append(108, 106);
        codeMap.append(101, 101);
        codeMap.append(104, 102);
        codeMap.append(106, 103);
        codeMap.append(102, 104);
        codeMap.append(105, 105);
        codeMap.append(201, 201);
        codeMap.append(202, 202);
        codeMap.append(203, 203);
        codeMap.append(204, 204);
        codeMap.append(401, 401);
        codeMap.append(10, 14);
        codeMap.append(11, 15);
        codeMap.append(109, 107);
        codeMap.append(110, 108);
        codeMap.append(12, 16);
    }

    /*
     * 传入message.what 生成新的message.what中的event, 调用dispatch分发
     */
    @Override
    public void handleMessage(Message msg) {
        // The indexOfKey check is needed because SparseIntArray.get returns 0 for a missing key.
        // Unmapped codes go to the base Handler, and Runnables posted with post never reach this
        // method.
        int index = codeMap.indexOfKey(msg.what);
        if (index < 0) {
            super.handleMessage(msg);
            return;
        }

        AppEventBus.getInstance().notifyScene(codeMap.get(msg.what), msg.getData());
    }
}
