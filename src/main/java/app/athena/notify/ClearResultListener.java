package app.athena.notify;

import app.athena.record.AthenaRecordBase;

import java.util.List;

/**
 * Receives the records produced by a clear action so they can be routed by action name.
 */
public interface ClearResultListener {

    /**
     * @param clearAction    the action generate this record
     * @param records         clear record
     */
    void onClearResult(String clearAction, List<AthenaRecordBase> records);
}
