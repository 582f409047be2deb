/*
 * Loads the hybrid swap XML configuration into the SwapConfigStore singleton. getOverrideConfig
 * chooses between a remotely queried custom XML and a product file by comparing their versions.
 * parseXml builds a DOM from the chosen text, clears the store through onParseStart, then walks
 * every hybrid_swap_config element. For each one it fills typed prefs, per-scene action tables,
 * lists and maps, in that order, and the scene tables pick their entries by the device's RAM size
 * in GB. A parse that succeeds from the remote source notifies AppEventBus listeners registered
 * for scene 202.
 */
package hybrid.swap;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import app.config.MapConfigParser;
import app.config.TypedConfigParser;
import app.config.XmlListConfigParser;
import app.config.parser.BaseConfigParser;
import app.util.CommonUtils;
import app.util2.Logger;
import memory.MemoryUtil;
import scene.AppEventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.CollectionUtils;

public class JalsaTorConfigParser extends BaseConfigParser {
    /**
     * The three helper parsers share one tag, and each writes into one container of
     * SwapConfigStore: maps, lists and typed prefs.
     */
    private final MapConfigParser configMapParser;
    private final XmlListConfigParser configListParser = new XmlListConfigParser("SHC_Parser", null, null);
    private final TypedConfigParser configParser = new TypedConfigParser("SHC_Parser", null, null);

    public JalsaTorConfigParser() {
        super("SHC_Parser", "sys_athena_hybrid_swap_config.xml", "sys_athena_hybrid_swap_config");
        this.configMapParser = new MapConfigParser("SHC_Parser", null, null);
    }

    /**
     * Turns one hybrid_swap_action_config element into a SwapConfigEntry keyed by its label and
     * puts it into swapConfigMap, overwriting any entry with the same label; a rejected element is
     * dropped without logging.
     */
    private void parseActionConfig(Element actionConfigNode, ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> swapConfigMap) {
        // Only elements with exactly four attributes are considered, matching the four read below,
        // so an extra or missing attribute skips the element.
        if (actionConfigNode.getAttributes().getLength() != 4) {
            return;
        }
        int label = -1;
        String labelAttr = actionConfigNode.getAttribute("label");
        String actionAttr = actionConfigNode.getAttribute("action");
        String cgroup = actionConfigNode.getAttribute("cgroup");
        String value = actionConfigNode.getAttribute("value");
        // label, action and value must be non-empty, while cgroup may be empty and is stored as it
        // is.
        if (TextUtils.isEmpty(labelAttr) || TextUtils.isEmpty(actionAttr) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            label = CommonUtils.parseIntOrDefault(labelAttr, -1);
            SwapConfigStore.SwapConfigEntry conf = new SwapConfigStore.SwapConfigEntry(CommonUtils.parseIntOrDefault(actionAttr, -1), cgroup, value);
            // Both numbers are parsed with -1 as the fallback, and the entry is kept only if label
            // >= 0 and isValid sees action >= 0; e.g. label="2" action="1" is stored under key 2,
            // while label="2" action="-1" is dropped.
            if (label >= 0 && conf.isValid()) {
                swapConfigMap.put(Integer.valueOf(label), conf);
                return;
            }
            return;
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Collects every hybrid_swap_action_config descendant of one ram element in document order, so
     * when two of them share a label the later one wins.
     */
    private void parseActionConfigMap(Element memNode, ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> swapConfigMap) {
        Logger.debugAssert("SHC_Parser", "parseJalsaTorActionConfigMap");
        NodeList actionConfigs = memNode.getElementsByTagName("hybrid_swap_action_config");
        int actionConfigLen = actionConfigs.getLength();
        for (int j = 0; j < actionConfigLen; j++) {
            Element actionNode = (Element) actionConfigs.item(j);
            parseActionConfig(actionNode, swapConfigMap);
        }
    }

    /**
     * Any failure is logged with its cause and rethrown as a new Exception, which parseXml catches
     * so the parse reports false; whatever was written to the store before the failure stays
     * there.
     */
    private void parseConfig(Document document) throws Exception {
        try {
            Logger.debugAssert("SHC_Parser", "parseJalsaTorConfig");
            Element root = document.getDocumentElement();
            NodeList configs = root.getElementsByTagName("hybrid_swap_config");
            int configsLen = configs.getLength();
            for (int i = 0; i < configsLen; i++) {
                Element config = (Element) configs.item(i);
                // parseSceneConfig replaces the store's whole scene table on each iteration, so
                // with several hybrid_swap_config elements only the scenes of the last one remain,
                // whereas prefs, lists and maps are handed every element.
                parseConfigTag(config);
                parseSceneConfig(config);
                parseConfigList(config);
                parseConfigMap(config);
            }
        } catch (Exception e) {
            Logger.errorThrowable("SHC_Parser", "parseConfig error", e);
            throw new Exception("parseConfig failed");
        }
    }

    /**
     * Fills one scene's label table from its ram elements in document order. A value of "all" is
     * used only while the table is still empty, and a value equal to the RAM size is always used.
     * On an 8 GB device, "all" then "8" loads the defaults and lets the 8 GB entries overwrite
     * matching labels, while "8" then "all" loads only the 8 GB entries.
     */
    private void parseMemConfig(Element scene, ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> swapConfigMap) {
        int ramGB = MemoryUtil.getRamSizeGb();
        Logger.debugAssert("SHC_Parser", "parseMemNode, current phone total ramGB: " + ramGB);
        Logger.debugAssert("SHC_Parser", "parseMemNode, name: " + scene.getAttribute("name"));
        NodeList ramElements = scene.getElementsByTagName("ram");
        for (int i = 0; i < ramElements.getLength(); i++) {
            Element memNode = (Element) ramElements.item(i);
            String value = memNode.getAttribute("value");
            if ("all".equals(value)) {
                // "all" entries only apply when nothing has been collected yet
                if (CollectionUtils.isMapEmpty(swapConfigMap)) {
                    parseActionConfigMap(memNode, swapConfigMap);
                }
            } else if (value.equals(String.valueOf(ramGB))) {
                parseActionConfigMap(memNode, swapConfigMap);
            }
        }
    }

    /**
     * Scene elements with the same name share one label table, so a later one only adds or
     * overwrites labels, and its "all" ram elements are ignored once the earlier one has stored
     * anything.
     */
    private void parseSceneConfig(Element config) {
        Logger.debugAssert("SHC_Parser", "parseSeneConfig");
        NodeList scenes = config.getElementsByTagName("scene");
        int scenesLen = scenes.getLength();
        ArrayMap<String, ArrayMap<Integer, SwapConfigStore.SwapConfigEntry>> configMap = new ArrayMap<>();
        for (int i = 0; i < scenesLen; i++) {
            Element scene = (Element) scenes.item(i);
            String name = scene.getAttribute("name");
            ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> type = configMap.getOrDefault(name, new ArrayMap<>());
            parseMemConfig(scene, type);
            configMap.put(name, type);
        }
        // The store clears its previous scene table under its lock before copying this one in.
        SwapConfigStore store = SwapConfigStore.getInstance();
        store.setConfigMap(configMap);
    }

    /**
     * Each config_list element goes to the list parser with the store's list container;
     * parseConfigMap and parseConfigTag do the same for config_map and config elements with the
     * map container and the typed prefs.
     */
    private void parseConfigList(Element config) {
        NodeList listEls = config.getElementsByTagName("config_list");
        for (int i = 0; i < listEls.getLength(); i++) {
            Node node = listEls.item(i);
            this.configListParser.parseNode(SwapConfigStore.getInstance().getLists(), node);
        }
    }

    private void parseConfigMap(Element config) {
        NodeList mapEls = config.getElementsByTagName("config_map");
        for (int i = 0; i < mapEls.getLength(); i++) {
            Node node = mapEls.item(i);
            this.configMapParser.parseMapElement(SwapConfigStore.getInstance().getMaps(), node);
        }
    }

    private void parseConfigTag(Element config) {
        Logger.debugAssert("SHC_Parser", "parseConfigTag");
        NodeList configEls = config.getElementsByTagName("config");
        int configLen = configEls.getLength();
        for (int i = 0; i < configLen; i++) {
            Node node = configEls.item(i);
            this.configParser.parseNodeConfig(SwapConfigStore.getInstance().getPrefs(), node);
        }
    }

    @Override
    protected Pair<String, Boolean> getOverrideConfig() {
        String customRemoteXml = queryRemoteConfig("sys_custom_hybrid_swap_config");
        String productXml = readFileConfig("/my_product/etc/extension/sys_athena_hybrid_swap_config.xml");
        if (TextUtils.isEmpty(customRemoteXml) && TextUtils.isEmpty(productXml)) {
            Logger.error(this.tag, "customRemoteXml and productXml is both not exist, so return");
            return null;
        }
        if (TextUtils.isEmpty(productXml)) {
            return Pair.create(customRemoteXml, true);
        }
        if (TextUtils.isEmpty(customRemoteXml)) {
            return Pair.create(productXml, false);
        }
        long productXmlVersion = parseVersion(productXml);
        long customXmlVersion = parseVersion(customRemoteXml);
        Logger.debugAssert(this.tag, "getCustomXmlString product xml version:" + productXmlVersion + ", custom remote xml version:" + customXmlVersion);
        // The product file wins only when its version is strictly higher, so equal versions go to
        // the remote text; e.g. product 3 against remote 3 returns the remote text.
        if (productXmlVersion > customXmlVersion) {
            return Pair.create(productXml, false);
        }
        return Pair.create(customRemoteXml, true);
    }

    @Override
    public boolean parseXml(boolean fromRemote, String inputStr) {
        boolean ret = false;
        Logger.info("SHC_Parser", "parsing remote file? " + fromRemote);
        if (TextUtils.isEmpty(inputStr)) {
            Logger.error("SHC_Parser", "get null xml");
            return false;
        }
        try {
            InputStream in = new ByteArrayInputStream(inputStr.getBytes());
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are kept as reference nodes instead of being replaced by their
                // text.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(in);
                // The store is cleared only after the text has parsed as XML, so malformed input
                // leaves the previous configuration in place, whereas a failure inside parseConfig
                // comes after the clear.
                onParseStart(this.useCompatMode);
                parseConfig(document);
                ret = true;
                in.close();
            } catch (Throwable th) {
                try {
                    in.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            Logger.debugAssert("SHC_Parser", "------------ try to read data config: sys_athena_hybrid_swap_config occurs exception ------------");
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onParseSucceeded(boolean fromRemote, boolean useCustom) {
        super.onParseSucceeded(fromRemote, useCustom);
        if (fromRemote) {
            AppEventBus eventBus = AppEventBus.getInstance();
            eventBus.notifyScene(202, null);
        }
    }

    @Override
    protected void onParseStart(boolean useCustom) {
        super.onParseStart(useCustom);
        SwapConfigStore.getInstance().clear();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getFileName() {
        return "sys_athena_hybrid_swap_config";
    }
}
