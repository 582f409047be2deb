package app.athena.record;

import android.os.Bundle;

/**
 * A record handed to the clear-result listeners; each kind serialises itself for the kill
 * callbacks.
 */
public interface AthenaRecordBase {
    /**
     * Returns the Bundle that the kill callbacks receive for this record.
     */
    Bundle toBundle();
}
