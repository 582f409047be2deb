// Stand-in for the device's performance HAL interface (vendor.oplus.hardware.performance.IPerformance); PerformanceHal is its host-side service.
package vendor.oplus.hardware.performance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPerformance extends IInterface {
    String DESCRIPTOR = "vendor.oplus.hardware.performance.IPerformance";

    ProcMemStatRet readMemoryByUids(int[] uids, int flag) throws RemoteException;

    ProcMemStatRet readMemoryByPids(int[] pids, int flag) throws RemoteException;

    int disableKmallocDebug() throws RemoteException;

    int disableVmallocDebug() throws RemoteException;

    int enableKmallocDebug() throws RemoteException;

    int enableVmallocDebug() throws RemoteException;

    int existMemMonitor() throws RemoteException;

    String getHICpuLoading() throws RemoteException;

    int getKernelVersion() throws RemoteException;

    String getKmallocDebug() throws RemoteException;

    String getKmallocUsed() throws RemoteException;

    String getMemMonitor() throws RemoteException;

    int getOswapVersion() throws RemoteException;

    String getVmallocDebug() throws RemoteException;

    String getVmallocUsed() throws RemoteException;

    String jalsator_memcg_para_read(int index, String name) throws RemoteException;

    int jalsator_memcg_para_write(int index, String name, String value) throws RemoteException;

    String jalsator_zram_para_read(int index) throws RemoteException;

    int jalsator_zram_para_write(int index, String value) throws RemoteException;

    OsvelteVersionRet readOsvelteVersion() throws RemoteException;

    int setProcessReclaim(String value) throws RemoteException;

    int writeKmallocDebugCreate(int value) throws RemoteException;

    int writeMemMonitor(String value) throws RemoteException;

    /** Local binder base; only in-process services can be reached (there is no HAL transport here). */
    abstract class Stub extends Binder implements IPerformance {
        /**
         * This Stub does not override onTransact, unlike an AIDL-generated Stub, so calls arriving
         * from another process are never dispatched to these methods.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPerformance asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder with no local IPerformance gives null here, whereas an AIDL-generated
            // asInterface wraps it in a Proxy that calls across processes.
            return local instanceof IPerformance ? (IPerformance) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
