/*
 * Tracks the user's swap on/off state and size gear in Secure settings and copies them into
 * persist system properties. The constructor builds two ContentObservers on the CompressThread
 * handler, fills the per-scene maps, reads the initial gear and then registers the observers.
 * Scene lookups are keyed by RAM size in GB. An unknown key falls back to currentScene's entry, or
 * else to the map's last key. The selected gear, the state and the indices are static, so every
 * instance shares them. canSwapMore checks free data storage against the threshold plus the gear
 * size.
 */
package app.jalsator;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.ArrayMap;

import java.util.List;
import java.util.Map;

import app.feature.AppFeatureUtils;
import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import memory.MemoryUtil;

public class SwapGearManager {
  /**
   * The value taken from the scene's gear list, logged with a "G" suffix. It stays null until a
   * gear is resolved, and canSwapMore returns false while it is null.
   */
  private static String swapSizeGear;
  private static int swapState = 0;
  /**
   * -1 means no saved index has been read; the gear observer compares new indices against this
   * value.
   */
  private static int currentGear = -1;
  private static int currentScene = 0;
  private final Handler mainHandler;
  /**
   * Each of these three maps stays null unless the feature config returns entries; the getters
   * then fall back to the SwapConstants maps.
   */
  private ArrayMap<Integer, List<String>> gearsByScene;
  private ArrayMap<Integer, Integer> swapSizeByScene;
  private ArrayMap<Integer, Float> thresholdByScene;
  private Context context;

  private final ContentObserver swapStateObserver;
  private final ContentObserver gearObserver;

  SwapGearManager(Context context) {
    mainHandler = CompressThread.getHandler();
    // The observers read SwapGearManager.this.context only when a change fires, and by then it has
    // been assigned below.
    this.context = null;
    swapStateObserver = new ContentObserver(mainHandler) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        swapState = Settings.Secure.getInt(SwapGearManager.this.context.getContentResolver(),
          "customize_ram_swap_state", 1);
        // State 0 turns the swap properties off and sets the size to "0". Any other value, with 1
        // as the default, turns them on and writes whatever swapSizeGear holds.
        if (swapState == 0) {
          NativeMethodWrapper.setSystemProperty("persist.sys.oplus.nandswap", "false");
          NativeMethodWrapper.setSystemProperty("persist.sys.oplus.nandswap.swapsize", "0");
          Logger.debugAssert("JalsaTor", "user close nand swap feature.");
        } else {
          NativeMethodWrapper.setSystemProperty("persist.sys.oplus.nandswap", "true");
          NativeMethodWrapper.setSystemProperty("persist.sys.oplus.nandswap.swapsize",
            swapSizeGear);
          Logger.debugAssert("JalsaTor", "user open nand swap feature");
        }
      }
    };

    gearObserver = new ContentObserver(mainHandler) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        int gearIndex = Settings.Secure.getInt(SwapGearManager.this.context.getContentResolver(),
          "customize_ram_swap_value", -1);
        List<String> gears = getGearsForScene(currentScene);
        // A negative index, an empty gear list or an index past its end changes nothing. For
        // example, a list of 3 with index 3 is ignored.
        if (gearIndex < 0 || CollectionUtils.isEmpty(gears) || gearIndex >= gears.size()) {
          Logger.debugAssert("JalsaTor", "unknown gear index, keep original value");
          return;
        }
        if (gearIndex == currentGear) {
          Logger.debugAssert("JalsaTor", "gear unmodified");
        } else {
          currentGear = gearIndex;
          List<String> gearList = getGearsForScene(currentScene);
          if (!CollectionUtils.isEmpty(gearList)) {
            swapSizeGear = gearList.get(gearIndex);
          }
          NativeMethodWrapper.setSystemProperty("persist.sys.oplus.nandswap.swapsize",
            swapSizeGear);
          Logger.debugAssert("JalsaTor", "gear is modified to " + swapSizeGear + "G");
        }
      }
    };

    this.context = context;
    loadConfigMaps();
    initFromSettings(context);
    registerObservers();
  }

  private float getThreshold() {
    if (CollectionUtils.isMapEmpty(thresholdByScene)) {
      // Per data-size tier; a missing map or a missing tier gives 7.0, which canSwapMore adds as
      // gigabytes.
      return 7.0F;
    } else {
      int tier = JalsaTorUtils.getDataSizeTier();
      Float val = thresholdByScene.get(tier);
      return val != null ? val : 7.0F;
    }
  }

  private ArrayMap<Integer, Integer> getSwapSizeMap() {
    return !CollectionUtils.isMapEmpty(swapSizeByScene) ? swapSizeByScene
      : SwapConstants.zramTypeByMemory;
  }

  private ArrayMap<Integer, List<String>> getGearMap() {
    return !CollectionUtils.isMapEmpty(gearsByScene) ? gearsByScene
      : SwapConstants.coreGroupsByMemory;
  }

  private boolean isNandSwapEnabled() {
    try {
      // Any exception while reading the property counts as disabled.
      return SystemProperties.getBoolean("persist.sys.oplus.nandswap.condition",
               false) && JalsaTorUtils.isHybridSwapSupported();
    } catch (Exception e) {
      Logger.errorThrowable("JalsaTor", "get system prop error.", e);
      return false;
    }
  }

  private void loadConfigMaps() {
    Map<Integer, List<String>> gearRange = AppFeatureUtils.getSwapGearRangeConfig(context);
    if (!CollectionUtils.isMapEmpty(gearRange)) {
      // The constants are copied first and then overwritten by config entries, so keys missing
      // from the config keep their constant values. The threshold map below has no such base.
      gearsByScene = new ArrayMap<>(SwapConstants.coreGroupsByMemory);
      gearRange.forEach(gearsByScene::put);
    }

    Map<Integer, Integer> sizeMap = AppFeatureUtils.getSwapDefaultGear(context);
    if (!CollectionUtils.isMapEmpty(sizeMap)) {
      swapSizeByScene = new ArrayMap<>(SwapConstants.zramTypeByMemory);
      sizeMap.forEach(swapSizeByScene::put);
    }

    Map<Integer, Float> threshMap = AppFeatureUtils.getSwapBaseValueForStorageLimit(context);
    if (!CollectionUtils.isMapEmpty(threshMap)) {
      thresholdByScene = new ArrayMap<>();
      threshMap.forEach(thresholdByScene::put);
    }
  }

  private void initFromSettings(Context context) {
    if (!isNandSwapEnabled()) {
      return;
    }
    // The scene key is the current RAM size, which selects the gear list for this memory class.
    currentScene = MemoryUtil.getRamSizeGb();
    // This is the raw saved index, which may be -1.
    currentGear =
      Settings.Secure.getInt(context.getContentResolver(), "customize_ram_swap_value", -1);
    List<String> gears = getGearsForScene(currentScene);
    if (!CollectionUtils.isEmpty(gears)) {
      int gearIndex = currentGear;
      // With no saved index, or one outside the scene's gear list, the default gear index for the
      // scene is used, or 0 if there is none.
      if (gearIndex < 0 || gearIndex >= gears.size()) {
        Integer defaultGear = getSwapSizeMap().get(currentScene);
        // Example: 8 GB of RAM, a saved index of -1 and a size map holding 8→1 give gears.get(1).
        gearIndex = defaultGear != null ? defaultGear : 0;
      }
      swapSizeGear = gears.get(gearIndex);
    }
    // Uses the AthenaContext context, not the parameter, and marks the UI feature state "true" on
    // each successful init.
    swapState = Settings.Secure.getInt(AthenaContext.peekInstance().getContext().getContentResolver(),
      "customize_ram_swap_state", 1);
    Settings.Secure.putString(AthenaContext.peekInstance().getContext().getContentResolver(),
      "nandswap_ui_feature_state", String.valueOf(true));
  }

  boolean canSwapMore() {
    if (swapSizeGear == null) {
      return false;
    }
    try {
      float thresholdGb = getThreshold();
      long gearBytes = Long.parseLong(swapSizeGear);
      // gigabytes to bytes
      long total = (long) (1.0737418E9F * (thresholdGb + (float) gearBytes));
      long availableBytes = JalsaTorUtils.getAvailableDataBytes();
      return availableBytes > total;
    } catch (Exception e) {
      Logger.errorThrowable("JalsaTor", "parse gear error.", e);
      return false;
    }
  }

  int getCurrentSwapSize() {
    // Returns 0 when the feature is off or the read fails.
    if (!isNandSwapEnabled()) {
      return 0;
    }
    try {
      return SystemProperties.getInt("persist.sys.oplus.nandswap.swapsize.curr", 0);
    } catch (Exception e) {
      Logger.errorThrowable("JalsaTor", "failed to get current swap size.", e);
      return 0;
    }
  }

  int getSwapSizeForScene(int scene) {
    if (!isNandSwapEnabled()) {
      return -1;
    }
    ArrayMap<Integer, Integer> map = getSwapSizeMap();
    Integer size = map.get(scene);
    if (size != null) {
      return size;
    }
    // ArrayMap orders keys by hash code, so for Integer keys the last one is the largest. For
    // example, with scene 16 absent and currentScene 8 present, the entry for 8 is used.
    int key = map.containsKey(currentScene) ? currentScene
      : map.keyAt(map.size() - 1);
    size = map.get(key);
    return size != null ? size : 0;
  }

  List<String> getGearsForScene(int scene) {
    // Returns null when disabled; the callers in this class check the result with
    // CollectionUtils.isEmpty.
    if (!isNandSwapEnabled()) {
      return null;
    }
    ArrayMap<Integer, List<String>> map = getGearMap();
    if (map.containsKey(scene)) {
      return map.get(scene);
    }
    int key = map.containsKey(currentScene) ? currentScene
      : map.keyAt(map.size() - 1);
    return map.get(key);
  }

  void registerObservers() {
    // Without a context nothing is registered. Changes to child URIs are not observed, and
    // registration errors are only logged.
    if (context == null) {
      return;
    }
    try {
      context.getContentResolver().registerContentObserver(
        Settings.Secure.getUriFor("customize_ram_swap_state"), false, swapStateObserver);
      context.getContentResolver().registerContentObserver(
        Settings.Secure.getUriFor("customize_ram_swap_value"), false, gearObserver);
      Logger.debugAssert("JalsaTor", "SettingObserver registered successfully.");
    } catch (Exception e) {
      Logger.errorThrowable("JalsaTor", "registerContentObserver error", e);
    }
  }
}
