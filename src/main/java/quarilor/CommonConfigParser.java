/*
 * Chooses a common configuration XML from override, local and remote sources, parses its config
 * elements into a Bundle, sends that Bundle to a system service, and passes its PelnoViaConfig
 * entry to PelnoViaConfigure. resolveConfig tries getOverrideConfig first and falls back to
 * selectLocalOrRemoteXml; both prefer the on-device copy only when its version is strictly higher,
 * and the chosen source and version are recorded. parseContent first loads scene action names from
 * a fixed orms XML file, then, for user 0, parseXml builds a DOM and parseCommonConfig fills
 * commonConfig. uploadCommonConfigToQuarilor then turns the scene actions into a bundle of integer
 * codes before sending.
 */
package quarilor;

import static app.util2.Logger.debugAssert;
import static app.util2.Logger.error;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.osense.IOsenseResManager;

import app.pelnovia.PelnoViaConfigure;
import app.helper.NativeMethodWrapper;
import app.util.CommonUtils;
import app.util2.Logger;
import app.config.parser.BaseConfigParser;
import memory.MemoryUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonConfigParser extends BaseConfigParser {

    /**
     * Accumulates entries across parses and is not cleared here; keys come from each config
     * element's name attribute, and a later entry with the same name replaces the earlier one.
     */
    private final Bundle commonConfig = new Bundle();
    /**
     * Action names from the orms core file; convertSceneActions removes matched names from this
     * list, so a second conversion without reloading sees fewer entries.
     */
    private ArrayList<String> sceneActionList = null;
    /**
     * Static, so the most recent selection by any instance decides the source label that
     * resolveConfig records.
     */
    private static String source = "xml";

    public CommonConfigParser() {
        super("QuariLor_Common_Parser", "sys_quarilor_common_config.xml", "sys_quarilor_common_config");
    }

    /**
     * Collects the name attribute of every descendant item element; returns null instead of an
     * empty array when there are none, so the caller stores nothing.
     */
    private String[] parseStringList(Element config) {
        NodeList lists = config.getElementsByTagName("item");
        int len = lists.getLength();
        if (len > 0) {
            String[] array = new String[len];
            for (int i = 0; i < len; i++) {
                Element item = (Element) lists.item(i);
                array[i] = item.getAttribute("name");
            }
            return array;
        }
        return null;
    }

    /**
     * Reads mem children as total/value pairs; an exact RAM match returns at once, otherwise the
     * value of the nearest total wins, with ties going to the earlier entry. For example, with 6
     * GB of RAM and totals 4 and 8, both are 2 away and the 4 entry is used.
     */
    private int parseMemoryThreshold(Element config) {
        int totalRamGB = MemoryUtil.getRamSizeGb();
        debugAssert(tag, "parseLowMemoryThreshold, current phone total ramGB: " + totalRamGB);
        NodeList nodeList = config.getElementsByTagName("mem");
        // Falls back to the entry whose total is nearest to the device's RAM
        int index = 0, off = Integer.MAX_VALUE;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element item = (Element) nodeList.item(i);
            // A missing or unparsable total becomes 0 and then competes as a 0 GB entry.
            int mem = CommonUtils.parseIntOrDefault(item.getAttribute("total"), 0);
            if (totalRamGB == mem) {
                return CommonUtils.parseIntOrDefault(item.getAttribute("value"), 0);
            }
            int off2 = Math.abs(totalRamGB - mem);
            if (off2 < off) {
                off = off2;
                index = i;
            }
        }
        debugAssert(tag, "totalRamGB not found, using the proximate value, index: " + index);
        Element item = (Element) nodeList.item(index);
        return CommonUtils.parseIntOrDefault(item.getAttribute("value"), 0);
    }

    /**
     * Returns true only when the file was parsed; even then sceneActionList may become null if the
     * expected elements are absent.
     */
    private boolean parseOrmsSceneActions(String xmlFile) {
        try {
            java.io.File file = new java.io.File(xmlFile);
            if (!file.exists() || !file.canRead()) {
                Logger.error("QuariLor_Common_Parser", "orms xml file not exist!");
                return false;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // This path is refused after the existence check and is never parsed, so only other
            // orms files can supply actions.
            if (xmlFile.equals("/odm/etc/orms/orms_core_config.xml")) {
                return false;
            }
            Document doc = builder.parse(file);
            sceneActionList = parseOrmsSceneActionsInner(doc);
            return true;
        } catch (Exception e) {
            Logger.error(tag, "------------ try to parseOrmsSceneActions exception ------------");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks from the root to the first core_config, then its first actions element, then every
     * action element below it, returning their names in document order. Each lookup searches all
     * descendants, not only direct children, and any missing level or no action elements yields
     * null.
     */
    private ArrayList<String> parseOrmsSceneActionsInner(Document doc) throws Exception {
        try {
            debugAssert(tag, "parseOrmsSceneActionsInner");
            Element root = doc.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("core_config");
            if (0 == nodeList.getLength()) {
                return null;
            }
            Element coreConfig = (Element) nodeList.item(0);
            nodeList = coreConfig.getElementsByTagName("actions");
            if (0 == nodeList.getLength()) {
                return null;
            }
            Element actions = (Element) nodeList.item(0);
            nodeList = actions.getElementsByTagName("action");
            int length = nodeList.getLength();
            if (length > 0) {
                ArrayList<String> actionlist = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    Element action = (Element) nodeList.item(i);
                    String name = action.getAttribute("name");
                    actionlist.add(name);
                }
                return actionlist;
            }
            return null;
        } catch (Exception e) {
            debugAssert(tag, "parseOrmsSceneActionsInner error");
            e.printStackTrace();
            // The caller parseOrmsSceneActions catches this and returns false, leaving
            // sceneActionList as it was.
            throw new Exception("parseOrmsSceneActionsInner failed");
        }
    }

    private void applyPelnoViaConfig() {
        // Bundle.getBundle returns null when the XML had no PelnoViaConfig bundle entry, and that
        // null is passed on as is.
        Bundle pelnoViaConfig = commonConfig.getBundle("PelnoViaConfig");
        PelnoViaConfigure.getInstance().applyQuarilorConfig(pelnoViaConfig);
    }

    private void uploadCommonConfigToQuarilor() {
        debugAssert(tag, "uploadCommonConfigToQuarilor: " + commonConfig);
        // Conversion must happen before the upload so the service receives the action-to-code
        // bundle instead of the raw string array.
        if (commonConfig.containsKey("sceneActions")) {
            convertSceneActions();
        }
        debugAssert(tag, "uploadCommonConfigToQuarilor then: " + commonConfig);
        IOsenseResManager manager = QuarilorManagerHolder.getManager();
        if (manager == null) {
            Logger.infoAssert(tag, "uploadCommonConfigToQuarilor... service is null ");
            // Returning here also skips the PelnoViaConfig step below.
            return;
        }
        try {
            manager.updateConfig("Common", commonConfig);
        } catch (Exception e) {
            error(tag, "failed to uploadCommonConfigToQuarilor: " + e);
        }
        // Still runs when updateConfig threw, because that failure is only logged.
        applyPelnoViaConfig();
    }

    /**
     * Uses the local file when the remote one is absent, or when both exist and the local version
     * is strictly greater; equal versions pick the remote copy. The Boolean in the pair is true
     * for remote, and null is returned when neither exists.
     */
    private Pair<String, Boolean> selectLocalOrRemoteXml() {
        String localXml = readLocalConfig(localFileName);
        String remoteXml = queryRemoteConfig(remoteFilterName);
        if (TextUtils.isEmpty(localXml) && TextUtils.isEmpty(remoteXml)) {
            error(tag, "local and remote is both not exist, so return");
            return null;
        }
        if (TextUtils.isEmpty(localXml)) {
            source = "normal_remote";
            return Pair.create(remoteXml, Boolean.TRUE);
        } else if (TextUtils.isEmpty(remoteXml)) {
            source = "athena_local";
            return Pair.create(localXml, Boolean.FALSE);
        } else {
            long localVersion = parseVersion(localXml);
            long remoteVersion = parseVersion(remoteXml);
            debugAssert(tag, "local version:" + localVersion + ", remote version:" + remoteVersion);
            if (localVersion > remoteVersion) {
                source = "athena_local";
                return Pair.create(localXml, Boolean.FALSE);
            } else {
                source = "normal_remote";
                return Pair.create(remoteXml, Boolean.TRUE);
            }
        }
    }

    /**
     * Maps each configured action to 3 when it also appears in sceneActionList and to 2 otherwise,
     * then gives 1 to each list entry that was not configured. For example, configured {a, b} with
     * list [b, c] gives a=2, b=3, c=1. A name repeated in the configured array drops to 2 on its
     * second occurrence, because the first match removed it from the list. Without a list, every
     * configured action gets 2.
     */
    private void convertSceneActions() {
        String[] sceneActions = commonConfig.getStringArray("sceneActions");
        if (sceneActions != null) {
            commonConfig.remove("sceneActions");
            Bundle bundle = new Bundle();
            if (sceneActionList != null) {
                for (String action : sceneActions) {
                    if (sceneActionList.contains(action)) {
                        bundle.putInt(action, 3);
                        sceneActionList.remove(action);
                    } else {
                        bundle.putInt(action, 2);
                    }
                }
                for (int i = 0; i < sceneActionList.size(); i++) {
                    bundle.putInt(sceneActionList.get(i), 1);
                }
            } else {
                for (String action : sceneActions) {
                    bundle.putInt(action, 2);
                }
            }
            commonConfig.putBundle("sceneActions", bundle);
        }
    }

    /**
     * Handles every config element anywhere under the root; types other than bundle and stringList
     * are ignored, and the upload runs only after all elements are read. Any failure is rethrown
     * so parseXml reports false.
     */
    private void parseCommonConfig(Document doc) throws Exception {
        try {
            debugAssert(tag, "parseCommonConfig");
            Element root = doc.getDocumentElement();
            NodeList items = root.getElementsByTagName("config");
            int len = items.getLength();
            for (int i = 0; i < len; i++) {
                Node item = items.item(i);
                String configName = ((Element) item).getAttribute("name");
                String configType = ((Element) item).getAttribute("type");
                debugAssert(tag, "configName: " + configName + ", type: " + configType);
                switch (configType) {
                    case "bundle":
                        Bundle bundle = parseBundle((Element) item);
                        if (bundle != null) {
                            commonConfig.putBundle(configName, bundle);
                        }
                        break;
                    case "stringList":
                        String[] array = parseStringList((Element) item);
                        if (array != null) {
                            commonConfig.putStringArray(configName, array);
                        }
                        break;
                    default:
                        break;
                }
            }
            debugAssert(tag, "end parseConfig");
            uploadCommonConfigToQuarilor();
        } catch (Exception e) {
            debugAssert(tag, "parseConfig error");
            e.printStackTrace();
            throw new Exception("parseConfig failed");
        }
    }

    /**
     * Converts each descendant item by its type attribute; numbers and booleans that fail to parse
     * fall back to 0, 0L or false, and items of unknown type are skipped. Returns null when there
     * are no items, so no empty bundle is stored.
     */
    private Bundle parseBundle(Element config) {
        NodeList subItems = config.getElementsByTagName("item");
        int subLen = subItems.getLength();
        if (subLen > 0) {
            Bundle subMap = new Bundle();
            for (int i = 0; i < subLen; i++) {
                Element subItem = (Element) subItems.item(i);
                String name = subItem.getAttribute("name");
                String subType = subItem.getAttribute("type");
                String value = subItem.getAttribute("value");
                switch (subType) {
                    case "int":
                        Integer intVal = CommonUtils.parseIntOrDefault(value, 0);
                        subMap.putInt(name, intVal);
                        break;
                    case "long":
                        Long longVal = CommonUtils.parseLongOrDefault(value, 0L);
                        subMap.putLong(name, longVal);
                        break;
                    case "bool":
                        Boolean boolVal = CommonUtils.parseBooleanOrDefault(value, false);
                        subMap.putBoolean(name, boolVal);
                        break;
                    case "string":
                        subMap.putString(name, value);
                        break;
                    case "memory":
                        // Reads the mem children of this item and stores the value chosen for the
                        // device's RAM size.
                        subMap.putInt(name, parseMemoryThreshold(subItem));
                        break;
                    default:
                        break;
                }
            }
            return subMap;
        }
        return null;
    }

    @Override
    public void parseContent(String content, boolean isRemoteXml) {
        // The scene action list is loaded before the user check, so it is refreshed on every call
        // even when parsing is then skipped.
        boolean orms = parseOrmsSceneActions("/odm/etc/orms/orms_core_v2_config.xml");
        debugAssert(tag, "parseOemsSceneActions return: " + orms);
        // Parsing and upload continue only when getCurrentUser returns 0.
        if (NativeMethodWrapper.getCurrentUser() != 0) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            error(tag, "parse content is empty.");
            return;
        }
        debugAssert(tag, "parsing " + (isRemoteXml ? "remote" : "local") + " file");
        parseXml(isRemoteXml, content);
    }

    @Override
    protected Pair<String, Boolean> getOverrideConfig() {
        // Same rule as selectLocalOrRemoteXml, applied to a custom remote entry and a product
        // file: the product file wins only when the custom one is absent or the product version is
        // strictly higher.
        String customRemoteXml = queryRemoteConfig("sys_custom_quarilor_common_config");
        String productXml = readFileConfig("/my_product/etc/extension/sys_quarilor_common_config_v1.xml");
        if (TextUtils.isEmpty(customRemoteXml) && TextUtils.isEmpty(productXml)) {
            error(tag, "common customRemoteXml and productXml is both not exist, so return");
            return null;
        }
        if (TextUtils.isEmpty(productXml)) {
            source = "custom_remote";
            return Pair.create(customRemoteXml, Boolean.TRUE);
        } else if (TextUtils.isEmpty(customRemoteXml)) {
            source = "product_local";
            return Pair.create(productXml, Boolean.FALSE);
        } else {
            long productXmlVersion = parseVersion(productXml);
            long customVersion = parseVersion(customRemoteXml);
            debugAssert(tag, "common getCustomXmlString product xml version:"
                    + productXmlVersion + ", custom remote xml version:" + customVersion);
            if (productXmlVersion > customVersion) {
                source = "product_local";
                return Pair.create(productXml, Boolean.FALSE);
            } else {
                source = "custom_remote";
                return Pair.create(customRemoteXml, Boolean.TRUE);
            }
        }
    }

    @Override
    public Pair<String, Boolean> resolveConfig() {
        Pair<String, Boolean> pair = getOverrideConfig();
        if (pair == null) {
            pair = selectLocalOrRemoteXml();
        }
        if (pair != null) {
            // The version is parsed again from the chosen text and recorded with the source label
            // set by whichever selection just ran.
            long version = parseVersion(pair.first);
            DecisionMakerConfigParser.recordXmlVersion("QuariLorCommonConfig", source, version);
        }
        return pair;
    }

    @Override
    public boolean parseXml(boolean isRemoteXml, String content) {
        // The DOM is built from the content's bytes in the platform default charset; any parse or
        // upload failure is logged and reported as false.
        try (InputStream config = new ByteArrayInputStream(content.getBytes())){
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(config);
            parseCommonConfig(doc);
            return true;
        } catch (Exception e) {
            debugAssert(tag, "------------ try to read data config: sys_quarilor_common_config occurs exception ------------");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getFileName() {
        return "sys_quarilor_common_config";
    }

}
