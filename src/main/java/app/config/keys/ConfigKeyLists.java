/*
 * Holds fixed groups of configuration key names as public constants, each wrapped so that any add,
 * remove or set call throws UnsupportedOperationException. Some keys sit in more than one group:
 * "em_filter" is in both emFilterKeys and appMemConfigKeys, and "abnormal_memory" is in both
 * abnormalMemoryKeys and abnormalMemoryOnlyKeys.
 */
package app.config.keys;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigKeyLists {

    public static final List<String> featureSwitchKeys = Collections.unmodifiableList(Arrays.asList(
            "config", "config_list", "config_map", "feature_switch"));

    public static final List<String> memoryThresholdKeys = Collections.unmodifiableList(Arrays.asList(
            "app_saa_mem_delta", "psi_threshold"));

    /**
     * Empty, so contains on it is false for every key; reservedKeysB and reservedKeysC are empty
     * in the same way.
     */
    public static final List<String> reservedKeysA = Collections.unmodifiableList(Arrays.asList());
    public static final List<String> emFilterKeys = Collections.unmodifiableList(Arrays.asList(
            "em_filter"));

    public static final List<String> abnormalMemoryKeys = Collections.unmodifiableList(Arrays.asList(
            "abnormal_memory", "thermal_control_clear"));

    public static final List<String> reservedKeysB = Collections.unmodifiableList(Arrays.asList());

    public static final List<String> morningClearKeys = Collections.unmodifiableList(Arrays.asList(
            "MorningClearRandomTimeStart", "MorningClearRandomTimeEnd", "RestartSuper"));

    public static final List<String> processProtectKeys = Collections.unmodifiableList(Arrays.asList(
            "ServiceQuickRestartProc",
            "SystemDumpHeapEnable",
            "ProtectSelfWhiteList",
            "ProtectSelfTimeout",
            "ProtectSelfPolicy",
            "EmptyProcBootupProtect",
            "CustomizeAmsCleanupSwitch"));

    public static final List<String> reservedKeysC = Collections.unmodifiableList(Arrays.asList());
    public static final List<String> appMemConfigKeys = Collections.unmodifiableList(Arrays.asList(
            "appmem_config", "em_filter"));

    public static final List<String> abnormalMemoryOnlyKeys = Collections.unmodifiableList(
            Arrays.asList("abnormal_memory"));

}
