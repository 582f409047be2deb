/*
 * Reads an XML decision-maker configuration, turns it into per-scene lists of rules, and sends
 * them as parcels to the service returned by QuarilorManagerHolder.getManager. resolveConfig
 * chooses the XML text: an override source first, else the newer of the local and remote copies.
 * parseXml builds a DOM, and parseDecisionMakerConfig walks its config elements in document order.
 * That walk fills lookup tables for memory, free memory, preload memory, zram, cpu, temperature,
 * scene clear levels and freezer levels. Rules are resolved against those tables while they are
 * parsed, so a rules_engine config must come after the tables it uses. After a complete walk the
 * rules are uploaded; if the service is null or throws, the upload is retried on the main thread
 * under a static counter that the XML version upload also uses.
 */
package quarilor;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.oplus.osense.IOsenseResManager;
import com.oplus.osense.info.OSenseConditionParcel;
import com.oplus.osense.info.OSensePolicyParcel;
import com.oplus.osense.info.OSenseRuleParcel;

import app.helper.NativeMethodWrapper;
import app.util.CommonUtils;
import app.util2.Logger;
import app.config.parser.BaseConfigParser;
import memory.MemoryUtil;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Decision maker config parser
 */
public class DecisionMakerConfigParser extends BaseConfigParser {
    /**
     * One parsed rule element: its tag, skip and offset attributes, the last condition read, and
     * its policies. invalid is set by parseConditions or parseRulePolicies when a level cannot be
     * resolved, and parseRulesList then drops the rule.
     */
    private class Rule {
        public String ruleTag;
        public String skipTag;
        public int offset;
        public Condition condition;
        public List<Policy> policies;
        public boolean invalid;

        /**
         * Joins each policy's toString with no separator; only Rule.toString calls it, for
         * logging.
         */
        public String policiesText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < policies.size(); i++) {
                sb.append(policies.get(i));
            }
            return sb.toString();
        }

        /**
         * Builds the bundle sent to the service. Null fields and an offset of 0 or below are left
         * out, the condition becomes a single parcel, and the policies keep their XML order in an
         * ArrayList of policy parcels.
         */
        public Bundle toBundle() {
            Bundle ruleBdl = new Bundle();
            if (ruleTag != null) {
                ruleBdl.putString("ruleTag", ruleTag);
            }
            if (skipTag != null) {
                ruleBdl.putString("skipTag", skipTag);
            }
            if (offset > 0) {
                ruleBdl.putInt("offset", offset);
            }
            if (condition != null) {
                ruleBdl.putParcelable("condition", condition.toParcel());
            }
            if (policies != null) {
                ArrayList<OSensePolicyParcel> policyPclList = new ArrayList<>();
                for (int i = 0; i < policies.size(); i++) {
                    policyPclList.add(policies.get(i).toParcel());
                }
                ruleBdl.putParcelableArrayList("policies", policyPclList);
            }
            return ruleBdl;
        }

        /**
         * Wraps toBundle in the parcel type that buildRulesBundle puts into each scene's list.
         */
        public OSenseRuleParcel toParcel() {
            OSenseRuleParcel pcl = new OSenseRuleParcel();
            pcl.ruleBundle = toBundle();
            return pcl;
        }

        /**
         * Logging form used by uploadConfigToDecisionMaker; the condition and policies print
         * through their own toString.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("QuariLorRule{");
            sb.append("ruleTag: ").append(ruleTag);
            sb.append(", skipTag: ").append(skipTag);
            sb.append(", offset: ").append(offset);
            sb.append(", condition: ").append(condition);
            sb.append(", policies: ").append(policiesText());
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Holds a condition's raw level attributes and the thresholds they resolve to. As an inner
     * class it reads the outer parser's lookup tables, so it gives correct results only after
     * those tables are filled.
     */
    private class Condition {
        public String memory;
        public String cpuLoad;
        public String ioLoad;
        public String freeMem;
        public String temperature;
        public String respreloadMem;
        public String zram;
        public String qbMode;

        /**
         * Resolved threshold values. 0 means not set, and toBundle omits any field that is 0.
         */
        public int memThreshold;
        public int cpuLoadThreshold;
        public int ioLoadThreshold;
        public int freeMemThreshold;
        public int temperatureThreshold;
        public int resPreloadMemThreshold;
        public int zramLoadThreshold;
        public int quickBootMode;

        /**
         * Returns 0 when every level resolves and -1 otherwise. An empty, missing or "normal"
         * scene uses the global memory table. Any other scene skips that lookup in checkThresholds
         * and takes memThreshold from sceneMemConfigs instead. Because parseMemValues never
         * produces a key of 0, a named scene with no memory level fails, unlike the normal path.
         */
        public int checkMemoryScene(String scene) {
            if (scene == null || scene.equals("") || scene.equals("normal")) {
                return checkThresholds(false);
            } else {
                if (checkThresholds(true) < 0) {
                    return -1;
                }
                // Example: memory_scene="s" with memory="2" reads
                // sceneMemConfigs["s"][2].triggerMemory. An unknown scene name fails.
                if (sceneMemConfigs.containsKey(scene)) {
                    int mem = CommonUtils.parseIntOrDefault(memory, 0);
                    Map<Integer, Bundle> memConfig = sceneMemConfigs.get(scene);
                    if (memConfig.containsKey(mem)) {
                        Bundle config = memConfig.get(mem);
                        memThreshold = config.getInt("triggerMemory");
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
        }

        /**
         * Resolves each level attribute by a table lookup and stops at the first failure. A level
         * that parses to 0 means the attribute is not used, and it passes. A positive level that
         * is missing from its table fails. A negative level that is missing also passes, and it
         * sets no threshold.
         */
        public int checkThresholds(boolean fromScene) {
            int mem = CommonUtils.parseIntOrDefault(memory, 0);
            // For a named scene, checkMemoryScene resolves the memory level afterwards, so that
            // lookup is skipped here.
            if (!fromScene) {
                // Example: memory="2" against a memory_config value with three items looks up key
                // 2, which is the middle item, and copies its triggerMemory.
                if (memConfig.containsKey(mem)) {
                    Bundle config = memConfig.get(mem);
                    memThreshold = config.getInt("triggerMemory");
                } else if (mem > 0) {
                    return -1;
                }
            }

            // The zram, free-memory and preload tables hold Bundles from parseMemNode, and only
            // their triggerMemory is used here. The cpu and temperature tables map a level
            // straight to its threshold.
            int zl = CommonUtils.parseIntOrDefault(zram, 0);
            if (zramConfig.containsKey(zl)) {
                Bundle config = zramConfig.get(zl);
                zramLoadThreshold = config.getInt("triggerMemory");
            } else if (zl > 0) {
                return -1;
            }

            int cpu = CommonUtils.parseIntOrDefault(cpuLoad, 0);
            if (cpuLoadLevels.containsKey(cpu)) {
                cpuLoadThreshold = cpuLoadLevels.get(cpu);
            } else if (cpu > 0) {
                return -1;
            }

            int io = CommonUtils.parseIntOrDefault(ioLoad, 0);
            if (ioLoadLevels.containsKey(io)) {
                ioLoadThreshold = ioLoadLevels.get(io);
            } else if (io > 0) {
                return -1;
            }

            int free = CommonUtils.parseIntOrDefault(freeMem, 0);
            if (freeMemConfig.containsKey(free)) {
                Bundle config = freeMemConfig.get(free);
                freeMemThreshold = config.getInt("triggerMemory");
            } else if (free > 0) {
                return -1;
            }

            int temp = CommonUtils.parseIntOrDefault(temperature, 0);
            if (temperatureLevels.containsKey(temp)) {
                temperatureThreshold = temperatureLevels.get(temp);
            } else if (temp > 0) {
                return -1;
            }

            int preload = CommonUtils.parseIntOrDefault(respreloadMem, 0);
            if (resPreloadMemConfig.containsKey(preload)) {
                Bundle config = resPreloadMemConfig.get(preload);
                resPreloadMemThreshold = config.getInt("triggerMemory");
            } else if (preload > 0) {
                return -1;
            }

            // qbmode is used as a value, not looked up in a table. Only 0, 1 and 2 are accepted,
            // and toBundle leaves out 0.
            quickBootMode = CommonUtils.parseIntOrDefault(qbMode, 0);
            if (quickBootMode != 0 && quickBootMode != 1 && quickBootMode != 2) {
                return -1;
            }

            return 0;
        }

        /**
         * A threshold that resolved to 0 is left out just like an unset one. quickBootMode is sent
         * under the key quickBootModeSwitch.
         */
        public Bundle toBundle() {
            Bundle conBdl = new Bundle();
            if (memThreshold != 0) {
                conBdl.putInt("memThreshold", memThreshold);
            }
            if (cpuLoadThreshold != 0) {
                conBdl.putInt("cpuLoadThreshold", cpuLoadThreshold);
            }
            if (ioLoadThreshold != 0) {
                conBdl.putInt("ioLoadThreshold", ioLoadThreshold);
            }
            if (freeMemThreshold != 0) {
                conBdl.putInt("freeMemThreshold", freeMemThreshold);
            }
            if (temperatureThreshold != 0) {
                conBdl.putInt("temperatureThreshold", temperatureThreshold);
            }
            if (resPreloadMemThreshold != 0) {
                conBdl.putInt("resPreloadMemThreshold", resPreloadMemThreshold);
            }
            if (zramLoadThreshold != 0) {
                conBdl.putInt("zramLoadThreshold", zramLoadThreshold);
            }
            if (quickBootMode != 0) {
                conBdl.putInt("quickBootModeSwitch", quickBootMode);
            }
            return conBdl;
        }

        /**
         * Wraps toBundle in the condition parcel that Rule.toBundle stores under "condition".
         */
        public OSenseConditionParcel toParcel() {
            OSenseConditionParcel pcl = new OSenseConditionParcel();
            pcl.conditionBundle = toBundle();
            return pcl;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("QuariLorCondition{");
            sb.append("memThreshold: ").append(memThreshold);
            sb.append(", cpuLoadThreshold: ").append(cpuLoadThreshold);
            sb.append(", ioLoadThreshold: ").append(ioLoadThreshold);
            sb.append(", freeMemThreshold: ").append(freeMemThreshold);
            sb.append(", temperatureThreshold: ").append(temperatureThreshold);
            sb.append(", resPreloadMemThreshold: ").append(resPreloadMemThreshold);
            sb.append(", zramLoadThreshold: ").append(zramLoadThreshold);
            sb.append(", quickBootMode: ").append(quickBootMode);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * One policy element: its name and a level bundle holding the type, the numeric level and any
     * values copied from the level tables.
     */
    private class Policy {
        public String name;
        public Bundle level;
        public String extraData;

        /**
         * Null fields are omitted, and extraData is sent under the key extra_data.
         */
        public Bundle toBundle() {
            Bundle pcyBdl = new Bundle();
            if (name != null) {
                pcyBdl.putString("name", name);
            }
            if (level != null) {
                pcyBdl.putBundle("level", level);
            }
            if (extraData != null) {
                pcyBdl.putString("extra_data", extraData);
            }
            return pcyBdl;
        }

        /**
         * Wraps toBundle in the policy parcel that Rule.toBundle collects into the policies list.
         */
        public OSensePolicyParcel toParcel() {
            OSensePolicyParcel pcl = new OSensePolicyParcel();
            pcl.policyBundle = toBundle();
            return pcl;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("QuariLorPolicy{");
            sb.append("name: ").append(name);
            sb.append(", level: ").append(level);
            sb.append(", extra_data: ").append(extraData);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * retryCount++ < MAX_RETRY_COUNT passes for counts 0 through 99, so at most 100 retries are
     * posted in total. Each retry runs RETRY_DELAY milliseconds later on the main thread.
     */
    private static final int MAX_RETRY_COUNT = 100;
    private static final long RETRY_DELAY = 500;

    /**
     * Label of the source of the XML last chosen. pickDecisionMakerXml or getOverrideConfig sets
     * it, and resolveConfig records it. It is static, so all instances share it.
     */
    private static String configSource = "xml";

    /**
     * Maps an XML name to its "<source> version: <n>" text. Every access synchronizes on the map
     * itself.
     */
    private static Map<String, String> xmlInfoMap = new ArrayMap<String, String>();
    /**
     * Shared by uploadConfigToDecisionMaker and uploadConfigXmlInfo. No code here resets it, so
     * once it reaches 100 neither upload schedules another retry.
     */
    private static int retryCount = 0;

    /**
     * Maps a scene name to its valid rules, in XML order. parseRulesEngine rebuilds it, and both
     * that rebuild and every read synchronize on the map.
     */
    private final Map<String, List<Rule>> rulesByScene = new ArrayMap<String, List<Rule>>();

    /**
     * Level tables keyed by level number. Key 1 is the last item of a mem value, and the keys rise
     * towards the first item. parseMemNode fills them for the device's RAM size.
     */
    private final Map<Integer, Bundle> memConfig = new ArrayMap<Integer, Bundle>();
    private final Map<Integer, Bundle> freeMemConfig = new ArrayMap<Integer, Bundle>();
    private final Map<Integer, Bundle> resPreloadMemConfig = new ArrayMap<Integer, Bundle>();
    /**
     * Index-to-value tables built from level elements. If an index repeats, the last value is
     * kept.
     */
    private final Map<Integer, Integer> cpuLoadLevels = new ArrayMap<Integer, Integer>();
    private final Map<Integer, Integer> ioLoadLevels = new ArrayMap<Integer, Integer>();
    private final Map<Integer, Bundle> zramConfig = new ArrayMap<Integer, Bundle>();
    /**
     * Maps a scene name from clear_level to that scene's memory table. Conditions with
     * memory_scene and clear policies with level_scene read it.
     */
    private final Map<String, Map<Integer, Bundle>> sceneMemConfigs = new ArrayMap<String, Map<Integer, Bundle>>();
    /**
     * Maps a freezer level to the value that parseRulePolicies copies into a freezer policy as
     * freeze_duration.
     */
    private final Map<Integer, Integer> freezerLevels = new ArrayMap<Integer, Integer>();

    private final Map<Integer, Integer> temperatureLevels = new ArrayMap<Integer, Integer>();


    public DecisionMakerConfigParser() {
        super("QuariLor_DM_Parser", "sys_quarilor_decisionmaker_config.xml", "sys_quarilor_decisionmaker_config");
    }

    /**
     * Prints one line per recorded XML: the key, then its version text. fd, prefix, args and opti
     * are not read.
     */
    public static void dumpXmlInfo(FileDescriptor fd, PrintWriter pw, String prefix,
            String[] args, int opti) {
        pw.println("******** Dump of XML Info ********");
        synchronized (xmlInfoMap) {
            for (Map.Entry<String, String> entry : xmlInfoMap.entrySet()) {
                pw.println(entry.getKey() + " " + entry.getValue());
            }
        }
    }

    /**
     * Retry target posted to the main Handler. Each retry runs the whole upload again, so any
     * rules reparsed in the meantime are the ones sent.
     */
    private void retryUploadDecisionMaker() {
        uploadConfigToDecisionMaker();
    }

    private void retryUploadDecisionMakerAfterError() {
        uploadConfigToDecisionMaker();
    }

    /**
     * Static retry targets for the XML version upload; each one runs uploadConfigXmlInfo again
     * from the start.
     */
    private static void retryUploadXmlInfo() {
        uploadConfigXmlInfo();
    }

    private static void retryUploadXmlInfoAfterError() {
        uploadConfigXmlInfo();
    }

    /**
     * Gives each scene element under clear_level its own memory table, chosen from its mem
     * children by RAM size as in parseMemNode. getElementsByTagName searches all descendants, and
     * a repeated scene name replaces the earlier table.
     */
    private void parseClearLevel(Element root) {
        NodeList scenes = root.getElementsByTagName("scene");
        int sceneCount = scenes.getLength();
        Node scene;
        String sceneName;
        Map<Integer, Bundle> config;
        sceneMemConfigs.clear();
        for (int i = 0; i < sceneCount; ++i) {
            scene = scenes.item(i);
            sceneName = ((Element) scene).getAttribute("name");
            config = new ArrayMap<Integer, Bundle>();
            parseMemNode(((Element) scene), config);
            sceneMemConfigs.put(sceneName, config);
        }
    }

    /**
     * Rebuilds cpuLoadLevels from level elements. An index or value that does not parse becomes 0.
     */
    private void parseCpuLoadConfig(Element root) {
        Logger.debugAssert("QuariLor_DM_Parser", "parseCpuLoadConfig ");
        NodeList levels = root.getElementsByTagName("level");
        cpuLoadLevels.clear();
        for (int i = 0; i < levels.getLength(); i++) {
            Node levelNode = levels.item(i);
            Element levelElem = (Element) levelNode;
            String levelStr = levelElem.getAttribute("index");
            String valueStr = levelElem.getAttribute("value");
            int level = CommonUtils.parseIntOrDefault(levelStr, 0);
            int value = CommonUtils.parseIntOrDefault(valueStr, 0);
            cpuLoadLevels.put(level, value);
        }
    }

    /**
     * Dispatches each config element by its name attribute, in document order, and then uploads.
     * Each table is cleared and refilled when its element is reached. A failure part way through
     * therefore leaves the earlier tables updated and skips the upload, and it surfaces as a
     * generic Exception that parseXml turns into false.
     */
    private void parseDecisionMakerConfig(Document doc) throws Exception {
        try {
            Logger.debugAssert("QuariLor_DM_Parser", "parseDecisionMakerConfig");

            Element root = doc.getDocumentElement();
            NodeList config = root.getElementsByTagName("config");
            int configCount = config.getLength();

            Node node;
            Element elem;
            String name;
            // Order matters here. parseRulesEngine resolves levels against the tables as they
            // stand at that moment, so a rules_engine config placed before memory_config,
            // zram_config or clear_level gets misses and drops those rules. A table whose element
            // is absent keeps its contents from the previous parse.
            for (int i = 0; i < configCount; ++i) {
                node = config.item(i);
                elem = (Element) node;
                name = elem.getAttribute("name");
                switch (name) {
                    case "rules_engine":
                        Logger.debugAssert("QuariLor_DM_Parser", "rules_engine");
                        parseRulesEngine(elem);
                        break;
                    case "memory_config":
                        Logger.debugAssert("QuariLor_DM_Parser", "memory_config");
                        parseMemoryConfig(elem);
                        break;
                    case "freemem_config":
                        Logger.debugAssert("QuariLor_DM_Parser", "freemem_config");
                        parseFreeMemConfig(elem);
                        break;
                    case "respreloadmem_config":
                        Logger.debugAssert("QuariLor_DM_Parser", "respreloadmem_config");
                        parseRespreloadMemConfig(elem);
                        break;
                    case "zram_config":
                        Logger.debugAssert("QuariLor_DM_Parser", "zram_config");
                        parseZramConfig(elem);
                        break;
                    case "cpuload_config":
                        Logger.debugAssert("QuariLor_DM_Parser", "cpuLoad_config");
                        parseCpuLoadConfig(elem);
                        break;
                    case "temperature_level":
                        Logger.debugAssert("QuariLor_DM_Parser", "temperature_level");
                        parseTemperatureLevelConfig(elem);
                        break;
                    case "clear_level":
                        Logger.debugAssert("QuariLor_DM_Parser", "clear_level");
                        parseClearLevel(elem);
                        break;
                    case "freezer_level":
                        Logger.debugAssert("QuariLor_DM_Parser", "freezer_level");
                        parseFreezerLevelConfig(elem);
                        break;
                    // ioload_level, like any unknown name, is not parsed.
                    case "ioload_level":
                    default:
                        break;
                }
            }

            Logger.debugAssert("QuariLor_DM_Parser", "end parseConfig");
            uploadConfigToDecisionMaker();
        } catch (Exception e) {
            Logger.debugAssert("QuariLor_DM_Parser", "parseConfig error");
            e.printStackTrace();
            throw new Exception("parseConfig failed");
        }
    }

    /**
     * parseMemNode also clears the map, so this clear is repeated there.
     */
    private void parseFreeMemConfig(Element root) {
        freeMemConfig.clear();
        parseMemNode(root, freeMemConfig);
    }

    /**
     * Uses the same index/value scheme as the cpu levels. Its values reach freezer policies as
     * freeze_duration.
     */
    private void parseFreezerLevelConfig(Element root) {
        Logger.debugAssert(tag, "parseFreezerLevelConfig");
        NodeList levels = root.getElementsByTagName("level");
        freezerLevels.clear();
        for (int i = 0; i < levels.getLength(); i++) {
            Node levelNode = levels.item(i);
            Element levelElem = (Element) levelNode;
            String levelStr = levelElem.getAttribute("index");
            String valueStr = levelElem.getAttribute("value");
            int level = CommonUtils.parseIntOrDefault(levelStr, 0);
            int value = CommonUtils.parseIntOrDefault(valueStr, 0);
            freezerLevels.put(level, value);
        }
    }

    /**
     * Picks the mem element whose total attribute equals the device RAM in GB, or else the closest
     * one. A tie keeps the earlier element, because only a strictly smaller difference replaces
     * the choice. Example: 6 GB with totals 4, 8 and 12 gives differences 2, 2 and 6, so the 4 GB
     * element at index 0 is used. The enclosing element's name attribute selects how
     * parseMemValues reads the fields.
     */
    private void parseMemNode(Element root, Map<Integer, Bundle> config) {
        int curTotalRamGB = MemoryUtil.getRamSizeGb();
        Logger.debugAssert("QuariLor_DM_Parser", "parseMemNode, current phone total ramGB: " + curTotalRamGB);
        String name = root.getAttribute("name");
        Logger.debugAssert("QuariLor_DM_Parser", "parseMemNode, name: " + name);
        NodeList mem = root.getElementsByTagName("mem");
        config.clear();
        int approximateIndex = 0;
        int minDiffGb = Integer.MAX_VALUE;
        for (int i = 0; i < mem.getLength(); i++) {
            Node memNode = mem.item(i);
            Element memElem = (Element) memNode;
            String totalRGB = memElem.getAttribute("total");
            int parseTotal = CommonUtils.parseIntOrDefault(totalRGB, 0);

            // An exact match returns at once, so later mem elements are never compared.
            if (curTotalRamGB == parseTotal) {
                parseMemValues(memElem, name, config);
                return;
            } else {
                int diff = Math.abs(curTotalRamGB - parseTotal);
                if (diff < minDiffGb) {
                    approximateIndex = i;
                    minDiffGb = diff;
                }
            }
        }
        Logger.debugAssert("QuariLor_DM_Parser", "totalRamGB not found, using the proximate value, index: " + approximateIndex);
        parseMemValues((Element) mem.item(approximateIndex), name, config);
    }

    /**
     * value is a list of items separated by |, and each item is a list of fields separated by -.
     * The first field is always triggerMemory. Example with the default layout:
     * "300-500-2|200-400-1" gives key 2 = {triggerMemory 300, purposeMemory 500, appcareThreshold
     * 2} and key 1 = {triggerMemory 200, purposeMemory 400, appcareThreshold 1}.
     */
    private void parseMemValues(Element memElem, String name, Map<Integer, Bundle> config) {
        String value = memElem.getAttribute("value");
        String[] items = value.split("\\|");
        int itemCount = items.length;
        String[] fields;
        for (int i = 0; i < itemCount; ++i) {
            Bundle level = new Bundle();
            fields = items[i].split("-");
            if (fields.length > 0) {
                int triggerValue = CommonUtils.parseIntOrDefault(fields[0], 0);
                level.putInt("triggerMemory", triggerValue);
            }
            // bigApp items have 2 fields (trigger, remainingCount) or 3 fields (trigger,
            // purposeMemory, remainingCount). Any other count keeps only triggerMemory.
            if (name.equals("bigApp")) {
                if (fields.length == 2) {
                    int remainingCount = CommonUtils.parseIntOrDefault(fields[1], 0);
                    level.putInt("remainingCount", remainingCount);
                }
                if (fields.length == 3) {
                    int purposeValue = CommonUtils.parseIntOrDefault(fields[1], 0);
                    level.putInt("purposeMemory", purposeValue);
                    int remainingCount = CommonUtils.parseIntOrDefault(fields[2], 0);
                    level.putInt("remainingCount", remainingCount);
                }
            } else if(name.equals("avilable_zram")) {
                if (fields.length > 2) {
                    int purposeValue =  CommonUtils.parseIntOrDefault(fields[1], 0);
                    level.putInt("purposeMemory", purposeValue);
                    int appcareThreshold =  CommonUtils.parseIntOrDefault(fields[2], 0);
                    level.putInt("appcareThreshold", appcareThreshold);
                }
                if (fields.length > 6) {
                    int triggerUsedSwapPercent =  CommonUtils.parseIntOrDefault(fields[3], 0);
                    level.putInt("triggerUsedSwapPercent", triggerUsedSwapPercent);
                    int purposeUsedSwapPercent =  CommonUtils.parseIntOrDefault(fields[4], 0);
                    level.putInt("purposeUsedSwapPercent", purposeUsedSwapPercent);
                    int releaseSwapSize =  CommonUtils.parseIntOrDefault(fields[5], 0);
                    level.putInt("releaseSwapSize", releaseSwapSize);
                    int swapAppcareThreshold =  CommonUtils.parseIntOrDefault(fields[6], 0);
                    level.putInt("swapAppcareThreshold", swapAppcareThreshold);
                }
            } else {
                // For all other names, 3 or more fields add purposeMemory and appcareThreshold,
                // and 4 or more also add max_adj from position 3.
                if (fields.length > 2) {
                    int purposeValue =  CommonUtils.parseIntOrDefault(fields[1], 0);
                    level.putInt("purposeMemory", purposeValue);
                    int appcareThreshold =  CommonUtils.parseIntOrDefault(fields[2], 0);
                    level.putInt("appcareThreshold", appcareThreshold);
                }
                if (fields.length > 3) {
                    int adj =  CommonUtils.parseIntOrDefault(fields[3], 0);
                    level.putInt("max_adj", adj);
                }
            }
            // Keys count down, so the first item gets the highest level and the last item gets 1.
            // Example: three items give keys 3, 2 and 1.
            config.put(itemCount - i, level);
        }
    }

    private void parseMemoryConfig(Element root) {
        memConfig.clear();
        parseMemNode(root, memConfig);
    }

    private void parseRespreloadMemConfig(Element root) {
        resPreloadMemConfig.clear();
        parseMemNode(root, resPreloadMemConfig);
    }

    /**
     * Each condition element replaces rule.condition, so the last one is kept. Any element that
     * fails checkMemoryScene still marks the rule invalid. A rule with no condition element keeps
     * a null condition, which toBundle leaves out.
     */
    private void parseConditions(Element root, Rule rule) {
        NodeList conditions = root.getElementsByTagName("condition");
        for (int i = 0; i < conditions.getLength(); ++i) {
            Node conditionNode = conditions.item(i);

            Condition condition = new Condition();
            condition.memory = ((Element) conditionNode).getAttribute("memory");
            condition.cpuLoad = ((Element) conditionNode).getAttribute("cpuload");
            condition.ioLoad = ((Element) conditionNode).getAttribute("ioload");
            condition.freeMem = ((Element) conditionNode).getAttribute("freemem");
            condition.temperature = ((Element) conditionNode).getAttribute("temperature");
            condition.respreloadMem = ((Element) conditionNode).getAttribute("respreloadmem");
            condition.zram = ((Element) conditionNode).getAttribute("zram");
            condition.qbMode = ((Element) conditionNode).getAttribute("qbmode");
            String scene = ((Element) conditionNode).getAttribute("memory_scene");
            int ret = condition.checkMemoryScene(scene);
            rule.condition = condition;
            if (ret < 0) {
                rule.invalid = true;
            }
        }
    }

    /**
     * Builds one Policy per policy element, in order, each with a level bundle holding type and
     * level. For clear policies, a positive level is resolved against a memory table and that
     * level's positive values are copied in. A positive level the table lacks marks the rule
     * invalid. A level of 0 or below copies nothing, and the policy is kept.
     */
    private void parseRulePolicies(Element root, Rule rule) {
        NodeList policies = root.getElementsByTagName("policy");
        List<Policy> plist = new ArrayList<Policy>();
        for (int i = 0; i < policies.getLength(); ++i) {
            Node policyNode = policies.item(i);

            Policy policy = new Policy();
            policy.name = ((Element) policyNode).getAttribute("name");
            Bundle level = new Bundle();
            String type = ((Element) policyNode).getAttribute("type");
            String levelAttr = ((Element) policyNode).getAttribute("level");
            int levelValue = CommonUtils.parseIntOrDefault(levelAttr, 0);
            level.putString("type", type);
            level.putInt("level", levelValue);
            // type is matched by substring, so a type containing both "smart" and "zram" runs both
            // clear blocks on the same level bundle.
            if (policy.name.equals("clear") && (type.contains("smart") || type.contains("speed") || type.contains("cached"))) {
                if (levelValue > 0) {
                    // level_scene selects a scene table from clear_level. An unknown scene falls
                    // back to memConfig instead of failing. Example: level="2", no level_scene,
                    // and memConfig[2] = {triggerMemory 200, purposeMemory 400, appcareThreshold
                    // 1} adds those three values and none of the zero-valued fields.
                    Map<Integer, Bundle> config = memConfig;
                    String scene = ((Element) policyNode).getAttribute("level_scene");
                    if (scene != null && !scene.equals("") && !scene.equals("normal")) {
                        if (sceneMemConfigs.containsKey(scene)) {
                            config = sceneMemConfigs.get(scene);
                        }
                    }
                    if (config.containsKey(levelValue)) {
                        Bundle oidBdl = config.get(levelValue);

                        int triggerMemory = ((Bundle)oidBdl).getInt("triggerMemory");
                        int purposeMemory = ((Bundle)oidBdl).getInt("purposeMemory");
                        int appcareThreshold = ((Bundle)oidBdl).getInt("appcareThreshold");
                        int maxAdj = ((Bundle)oidBdl).getInt("max_adj");
                        int remainingCount = ((Bundle)oidBdl).getInt("remainingCount");
                        int triggerUsedSwapPercent = ((Bundle)oidBdl).getInt("triggerUsedSwapPercent");
                        int purposeUsedSwapPercent = ((Bundle)oidBdl).getInt("purposeUsedSwapPercent");
                        int releaseSwapSize = ((Bundle)oidBdl).getInt("releaseSwapSize");
                        int swapAppcareThreshold = ((Bundle)oidBdl).getInt("swapAppcareThreshold");

                        if (triggerMemory > 0) {
                            level.putInt("triggerMemory", triggerMemory);
                        }
                        if (purposeMemory > 0) {
                            level.putInt("purposeMemory", purposeMemory);
                        }
                        if (appcareThreshold > 0) {
                            level.putInt("appcareThreshold", ((Bundle)oidBdl).getInt("appcareThreshold"));
                        }
                        if (maxAdj > 0) {
                            level.putInt("max_adj", ((Bundle)oidBdl).getInt("max_adj"));
                        }
                        if (remainingCount > 0) {
                            level.putInt("remainingCount", ((Bundle)oidBdl).getInt("remainingCount"));
                        }
                        if (triggerUsedSwapPercent > 0) {
                            level.putInt("triggerUsedSwapPercent", ((Bundle)oidBdl).getInt("triggerUsedSwapPercent"));
                        }
                        if (purposeUsedSwapPercent > 0) {
                            level.putInt("purposeUsedSwapPercent", ((Bundle)oidBdl).getInt("purposeUsedSwapPercent"));
                        }
                        if (releaseSwapSize > 0) {
                            level.putInt("releaseSwapSize", ((Bundle)oidBdl).getInt("releaseSwapSize"));
                        }
                        if (swapAppcareThreshold > 0) {
                            level.putInt("swapAppcareThreshold", ((Bundle)oidBdl).getInt("swapAppcareThreshold"));
                        }
                    } else {
                        Logger.error("QuariLor_DM_Parser", "parseRulePolicies invalid policy level!!");
                        rule.invalid = true;
                    }
                }
            }
            // Example: zram level 1 from "60-40-100-900" in the default field layout gives
            // triggerUsedSwapPercent 60, purposeUsedSwapPercent 40, releaseSwapSize 100 and
            // swapAppcareThreshold 900.
            if (policy.name.equals("clear") && (type.contains("zram"))) {
                if (levelValue > 0) {
                    Map<Integer, Bundle> config = zramConfig;
                    if (config.containsKey(levelValue)) {
                        Bundle oidBdl = config.get(levelValue);
                        int triggerMemory = ((Bundle)oidBdl).getInt("triggerMemory");
                        int purposeMemory = ((Bundle)oidBdl).getInt("purposeMemory");
                        int appcareThreshold = ((Bundle)oidBdl).getInt("appcareThreshold");
                        int maxAdj = ((Bundle)oidBdl).getInt("max_adj");
                        int remainingCount = ((Bundle)oidBdl).getInt("remainingCount");

                        // zram levels reuse the memory fields as swap thresholds
                        if (triggerMemory > 0) {
                            level.putInt("triggerUsedSwapPercent", triggerMemory);
                        }
                        if (purposeMemory > 0) {
                            level.putInt("purposeUsedSwapPercent", purposeMemory);
                        }
                        if (appcareThreshold > 0) {
                            level.putInt("releaseSwapSize", appcareThreshold);
                        }
                        if (maxAdj > 0) {
                            level.putInt("swapAppcareThreshold", maxAdj);
                        }
                    } else {
                        Logger.error("QuariLor_DM_Parser", "parseRulePolicies invalid policy level!!");
                        rule.invalid = true;
                    }
                }
            }

            // A freezer level missing from freezerLevels adds no freeze_duration. Unlike a missing
            // clear level, it does not make the rule invalid.
            if (policy.name.equals("freezer") && levelValue > 0) {
                Map<Integer, Integer> config = freezerLevels;
                if (config.containsKey(levelValue)) {
                    int freeze_duration = config.get(levelValue);
                    level.putInt("freeze_duration", freeze_duration);
                }
            }

            policy.level = level;
            plist.add(policy);
        }

        // Set even when the list is empty, so toBundle sends an empty policy list rather than
        // leaving the key out.
        rule.policies = plist;
    }

    /**
     * Rebuilds rulesByScene while holding its lock, so readers that take the same lock never see
     * it half filled. A scene with disabled above 0 is skipped. A scene left with no valid rules
     * is not stored, and a repeated scene name replaces the earlier list.
     */
    private void parseRulesEngine(Element root) {
        Logger.debugAssert("QuariLor_DM_Parser", "parseRulesEngine");

        NodeList scenes = root.getElementsByTagName("scene");

        synchronized (rulesByScene) {
            rulesByScene.clear();
            for (int i = 0; i < scenes.getLength(); ++i) {
                Node scene = scenes.item(i);
                String sceneName = ((Element)scene).getAttribute("name");

                String disabled = ((Element)scene).getAttribute("disabled");
                int value = CommonUtils.parseIntOrDefault(disabled,0);
                boolean isDisable = value > 0;
                if (!isDisable) {
                    Logger.debugAssert("QuariLor_DM_Parser", "scene name: " + sceneName);
                    List<Rule> rules = new ArrayList<Rule>();
                    parseRulesList(((Element) scene), rules);
                    if (rules.size() > 0) {
                        rulesByScene.put(sceneName, rules);
                    }
                }
            }
        }
    }

    /**
     * Parses the conditions before the policies; either step can set invalid. Only rules that are
     * still valid are added, in XML order. An offset that does not parse becomes 0, which toBundle
     * omits.
     */
    private void parseRulesList(Element root, List<Rule> ruleList) {
        NodeList rules = root.getElementsByTagName("rule");
        Logger.debugAssert("QuariLor_DM_Parser", "parseRulesList,size: " + rules.getLength());
        for (int i = 0; i < rules.getLength(); ++i) {
            Node ruleNode = rules.item(i);

            Rule rule = new Rule();
            rule.ruleTag = ((Element) ruleNode).getAttribute("tag");
            rule.skipTag = ((Element) ruleNode).getAttribute("skip");

            String offsetStr = ((Element) ruleNode).getAttribute("offset");
            rule.offset = CommonUtils.parseIntOrDefault(offsetStr, 0);

            parseConditions(((Element) ruleNode), rule);

            parseRulePolicies(((Element) ruleNode), rule);

            if (!rule.invalid) {
                ruleList.add(rule);
            }
        }
    }

    /**
     * Rebuilds temperatureLevels from index/value level elements, and logs the whole map after
     * each insert.
     */
    private void parseTemperatureLevelConfig(Element root) {
        Logger.debugAssert("QuariLor_DM_Parser", "parseTemperatureLevelConfig");
        NodeList levels = root.getElementsByTagName("level");
        temperatureLevels.clear();
        for (int i = 0; i < levels.getLength(); i++) {
            Node levelNode = levels.item(i);
            Element levelElem = (Element) levelNode;
            String levelStr = levelElem.getAttribute("index");
            String valueStr = levelElem.getAttribute("value");
            int level = CommonUtils.parseIntOrDefault(levelStr, 0);
            int value = CommonUtils.parseIntOrDefault(valueStr, 0);
            temperatureLevels.put(level, value);
            Logger.debugAssert("QuariLor_DM_Parser", "mTemperatureLevelMap" + temperatureLevels);
        }
    }

    /**
     * zram_config goes through parseMemNode like the memory tables. Conditions take
     * zramLoadThreshold from its triggerMemory, and clear zram policies remap its fields to swap
     * keys.
     */
    private void parseZramConfig(Element root) {
        zramConfig.clear();
        parseMemNode(root, zramConfig);
    }

    /**
     * Puts one entry per scene in the bundle: the scene name maps to an ArrayList of rule parcels
     * in list order. It is built under the rulesByScene lock, so a rebuild running at the same
     * time is not seen part way through.
     */
    private Bundle buildRulesBundle() {
        Bundle bundle = new Bundle();
        synchronized (rulesByScene) {
            for (Map.Entry<String, List<Rule>> entry : rulesByScene.entrySet()) {
                String name = entry.getKey();
                List<Rule> rules = entry.getValue();
                ArrayList<OSenseRuleParcel> ruleList = new ArrayList<>();
                for (int i = 0; i < rules.size(); ++i) {
                    Rule r = rules.get(i);
                    ruleList.add(r.toParcel());
                }
                bundle.putParcelableArrayList(name, ruleList);
            }
        }
        return bundle;
    }

    /**
     * Stores "<source> version: <version>" under xmlName, replacing any earlier entry.
     * resolveConfig records the decision-maker XML under QuariLorDMConfig.
     */
    public static void recordXmlVersion(String xmlName, String source, long version) {
        synchronized (xmlInfoMap) {
            StringBuilder versionInfo = new StringBuilder();
            versionInfo.append(source);
            versionInfo.append(" version: ");
            versionInfo.append(version);
            xmlInfoMap.put(xmlName, versionInfo.toString());
        }
    }

    /**
     * Logs every rule, then sends the rules bundle under the name DecisionMaker. A null service or
     * a thrown exception schedules this same upload again after RETRY_DELAY, while the shared
     * retryCount is still below MAX_RETRY_COUNT. After that limit a failure is only logged.
     */
    private void uploadConfigToDecisionMaker() {
        Logger.debugAssert("QuariLor_DM_Parser", "uploadConfigToDecisionMaker");

        // This logging pass takes the lock separately from buildRulesBundle. A rebuild between the
        // two can make the logged rules differ from the rules sent.
        synchronized (rulesByScene) {
            for (String key : rulesByScene.keySet()) {
                Logger.debugAssert("QuariLor_DM_Parser", "scene: " + key);
                List<Rule> rules = rulesByScene.get(key);
                Logger.debugAssert("QuariLor_DM_Parser", "rules size: " + rules.size());
                for (int i = 0; i < rules.size(); ++i) {
                    Logger.debugAssert("QuariLor_DM_Parser", "rule:" + rules.get(i));
                }
            }
        }

        // A null manager posts a retry instead of sending, and the method returns at once.
        IOsenseResManager service = QuarilorManagerHolder.getManager();
        if (service == null) {
            Logger.infoAssert("QuariLor_DM_Parser", "uploadConfigToDecisionMaker... service is null ");
            if (retryCount++ < MAX_RETRY_COUNT) {
                Handler.getMain().postDelayed(this::retryUploadDecisionMaker, RETRY_DELAY);
            }
            return;
        }

        try {
            service.updateConfig("DecisionMaker", buildRulesBundle());
        } catch (Exception e) {
            Logger.error("QuariLor_DM_Parser", "failed to uploadConfigToDecisionMaker: " + e);
            if (retryCount++ < MAX_RETRY_COUNT) {
                Handler.getMain().postDelayed(this::retryUploadDecisionMakerAfterError,
                        RETRY_DELAY);
            }
        }
    }

    /**
     * Sends the two recorded version strings under xmlInfo; a key that was never recorded is put
     * as a null string. Retries follow the same rule as the rules upload and use the same counter.
     */
    public static void uploadConfigXmlInfo() {
        Logger.debugAssert("QuariLor_DM_Parser", "uploadConfigXmlInfo");

        Bundle bundle = new Bundle();
        synchronized (xmlInfoMap) {
            bundle.putString("QuariLorCommonConfig", xmlInfoMap.get("QuariLorCommonConfig"));
            bundle.putString("QuariLorDMConfig", xmlInfoMap.get("QuariLorDMConfig"));
        }

        IOsenseResManager manager = QuarilorManagerHolder.getManager();
        if (manager == null) {
            Logger.infoAssert("QuariLor_DM_Parser", "uploadConfigXmlInfo... service is null");
            if (retryCount++ < MAX_RETRY_COUNT) {
                Handler.getMain().postDelayed(DecisionMakerConfigParser::retryUploadXmlInfo, RETRY_DELAY);
            }
            return;
        }

        try {
            manager.updateConfig("xmlInfo", bundle);
        } catch (Exception e) {
            Logger.error("QuariLor_DM_Parser", "failed to uploadConfigXmlInfo: " + e);
            if (retryCount++ < MAX_RETRY_COUNT) {
                Handler.getMain().postDelayed(DecisionMakerConfigParser::retryUploadXmlInfoAfterError,
                        RETRY_DELAY);
            }
        }
    }

    /**
     * Returns the XML text and whether it is remote, or null when neither copy is present. If only
     * one copy is present, that copy is chosen. If both are present, the higher parseVersion wins
     * and a tie goes to the remote copy. configSource is set to match the choice.
     */
    private Pair<String, Boolean> pickDecisionMakerXml() {
        String localXmlString = readLocalConfig(localFileName);
        String remoteXmlString = queryRemoteConfig(remoteFilterName);

        if (TextUtils.isEmpty(localXmlString) && TextUtils.isEmpty(remoteXmlString)) {
            Logger.error(tag, "local and remote is both not exist, so return");
            return null;
        }

        if (TextUtils.isEmpty(localXmlString)) {
            configSource = "normal_remote";
            return Pair.create(remoteXmlString, true);
        }

        if (TextUtils.isEmpty(remoteXmlString)) {
            configSource = "athena_local";
            return Pair.create(localXmlString, false);
        }

        long localXmlVersion = parseVersion(localXmlString);
        long remoteXmlVersion = parseVersion(remoteXmlString);

        Logger.debugAssert(tag, "local version:" + localXmlVersion + ", remote version:" + remoteXmlVersion);

        if (localXmlVersion > remoteXmlVersion) {
            configSource = "athena_local";
            return Pair.create(localXmlString, false);
        } else {
            configSource = "normal_remote";
            return Pair.create(remoteXmlString, true);
        }
    }

    /**
     * Empty content is logged and dropped before parseXml is called, and the parse result is not
     * passed back to the caller.
     */
    @Override
    public void parseContent(String content, boolean isRemote) {
        // Only the owner user is supported.
        if (NativeMethodWrapper.getCurrentUser() != 0) {
            return;
        }

        if (TextUtils.isEmpty(content)) {
            Logger.error(tag, "parse content is empty.");
            return;
        }

        Logger.debugAssert(tag, "parsing" + (isRemote ? " remote" : " local") + " file");
        parseXml(isRemote, content);
    }

    /**
     * Makes the same choice as pickDecisionMakerXml, between a custom remote config and a product
     * file on disk. A missing product file or a version tie picks the custom remote copy. A null
     * result means neither exists, so resolveConfig falls back to pickDecisionMakerXml.
     */
    @Override
    protected Pair<String, Boolean> getOverrideConfig() {
        String customRemoteXmlString = queryRemoteConfig("sys_custom_quarilor_decisionmaker_config");
        String productXmlString = readFileConfig("/my_product/etc/extension/sys_quarilor_decisionmaker_config_v1.xml");

        if (TextUtils.isEmpty(customRemoteXmlString) && TextUtils.isEmpty(productXmlString)) {
            Logger.error(tag, "customRemoteXml and productXml is both not exist, so return");
            return null;
        }

        if (TextUtils.isEmpty(productXmlString)) {
            configSource = "custom_remote";
            return Pair.create(customRemoteXmlString, true);
        }

        if (TextUtils.isEmpty(customRemoteXmlString)) {
            configSource = "product_local";
            return Pair.create(productXmlString, false);
        }

        long productXmlVersion = parseVersion(productXmlString);
        long customRemoteXmlVersion = parseVersion(customRemoteXmlString);

        Logger.debugAssert(tag, "getCustomXmlString product xml version:" + productXmlVersion + ", custom remote xml version:" + customRemoteXmlVersion);

        if (productXmlVersion > customRemoteXmlVersion) {
            configSource = "product_local";
            return Pair.create(productXmlString, false);
        } else {
            configSource = "custom_remote";
            return Pair.create(customRemoteXmlString, true);
        }
    }

    @Override
    public Pair<String, Boolean> resolveConfig() {
        // First check the custom xml and then the official xml.
        Pair<String, Boolean> ret = getOverrideConfig();
        if (ret == null) {
            // Fall back to the newer of the local and remote xml.
            ret = pickDecisionMakerXml();
        }

        // The version is read again from the chosen text and stored with the configSource that the
        // chosen branch set, for dumpXmlInfo and uploadConfigXmlInfo.
        if (ret != null) {
            long version = parseVersion(ret.first);
            recordXmlVersion("QuariLorDMConfig", configSource, version);
        }

        return ret;
    }

    /**
     * Returns true only when the DOM parsed and the config walk finished. Any exception, including
     * the generic one from parseDecisionMakerConfig, is printed and gives false. isRemote is only
     * logged.
     */
    @Override
    public boolean parseXml(boolean isRemote, String content) {
        Logger.info("QuariLor_DM_Parser", "parsing remote file? " + isRemote);

        boolean isSucccess = false;
        if (TextUtils.isEmpty(content)) {
            Logger.error("QuariLor_DM_Parser", "get null xml");
            return false;
        }
        // getBytes uses the platform default charset, and try-with-resources closes the stream on
        // both success and failure.
        try (InputStream stream = new ByteArrayInputStream(content.getBytes())) {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // do not expand entity references
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.parse(stream);
            parseDecisionMakerConfig(doc);
            isSucccess = true;
        } catch (Exception e) {
            Logger.debugAssert("QuariLor_DM_Parser", "------------ try to read data config: sys_quarilor_decisionmaker_config occurs exception ------------");
            e.printStackTrace();
        }

        return isSucccess;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getFileName() {
        return "sys_quarilor_decisionmaker_config";
    }
}
