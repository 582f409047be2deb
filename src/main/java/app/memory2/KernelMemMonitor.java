/*
 * Watches one kernel memory source through a fixed-size buffer of recent readings. Readings are
 * added with enqueue, and update marks the source abnormal only when the buffer is full and every
 * reading is at or above the configured kernel limit. The abnormal state, its id, its start time
 * and a transition count live in the fields inherited from the base record.
 */
package app.memory2;

import android.os.SystemClock;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.SlabType;

import abnormal.memory.LeakType;
import app.clear.MemConfig;
import app.util2.Logger;
import containers.RingBuffer;

import java.util.Arrays;

public class KernelMemMonitor extends MemRecordBase {
    /**
     * Capacity comes from the "buffer_capacity_kernel" config and defaults to 3, so update needs
     * at least that many enqueue calls before it can trigger.
     */
    private final RingBuffer<Integer> queue;
    private final SlabType memSource;
    private final LeakType stateSource;
    /**
     * Holds the limit used by the most recent full-buffer check, for reporting; it stays 0 until
     * the first such check.
     */
    public int threshold = 0;
    public int pendingLevel = 0;

    public KernelMemMonitor(LeakType stateSource,SlabType memSource){
        this.memSource = memSource;
        this.stateSource = stateSource;
        int capacity = MemConfig.getInstance().getLongConfig("buffer_capacity_kernel",3);
        this.queue = new RingBuffer<>(Integer.class,capacity);
    }
    /**
     * Reads the limit fresh on every call, so config changes apply to the next check. A value
     * equal to the limit counts as above it; with limit 50, the readings 50, 60, 55 pass but 50,
     * 49, 60 do not.
     */
    private boolean isAllAboveThreshold(Integer[] values){
        if(values == null || values.length <= 0){
            return false;
        }
        int t = MemConfig.getInstance().getKernelLimit(memSource);
        threshold = t;
        Logger.debugAssert("EmMem","check kernel memory " + memSource.getLabel() + ", threshold=" + t
                + ", queue=" + Arrays.asList(values));
        for(Integer value : values){
            if(value < t){
                return false;
            }
        }
        return true;
    }

    public void enqueue(int value){
        queue.add(value);
        // Records the raw latest reading whether or not it ends up in a triggered check.
        pendingLevel = value;
    }

    public long update(){
        // Until the buffer is full, abFlag and leakType stay as they were.
        if(queue.isFull()){
            Integer[] samples = queue.toArray();
            if(isAllAboveThreshold(samples)){
                // activeSinceRealtime and abId are set only on the first entry, so they
                // survive consecutive triggered checks.
                if(activeSinceRealtime == 0L){
                    activeSinceRealtime = SystemClock.elapsedRealtime();
                }
                if(abId == 0){
                    abId = MemoryInfoUtils.generateRequestId();
                }
                // reportCount counts only transitions from NONE, not every triggered check.
                if(abFlag == LeakType.NONE.getBit()){
                    reportCount++;
                }
                abFlag = stateSource.getBit();
                leakType = memSource.getValue();
            }else{
                // abId and reportCount are kept on exit; only abFlag, leakType and the active time
                // are cleared.
                abFlag = LeakType.NONE.getBit();
                leakType = SlabType.NONE.getValue();
                activeSinceRealtime = 0;
            }
        }
        // Returns the SlabType value of memSource while the source is abnormal, SlabType NONE's
        // value after a check that did not trigger, and the previous value while the buffer is
        // still filling.
        return leakType;
    }

    /**
     * Returns the buffered readings joined by commas, for example "40,55,61", or null when the
     * buffer is empty.
     */
    public String queueSummary(){
        StringBuilder sb = new StringBuilder();
        Integer[] samples = queue.toArray();
        if(samples == null || samples.length <= 0){
            return null;
        }

        for(int i = 0; i < samples.length; i++){
            int value = samples[i];
            sb.append(value);
            if(i != samples.length -1){
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
